/*
 * Wraps one page of PayConfigGroupDto results together with the PageDto paging details.
 */
package cn.mirevo.pay.business.dto.response;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class PayConfigGroupDtoResp implements Serializable {
    private List<PayConfigGroupDto> list;
    private PageDto pageDto;
}
