/*
 * Returns one page of RefundListItem rows together with the PageDto that describes that page.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class RefundListResp implements Serializable {

    private List<RefundListItem> list;

    /**
     * 分页信息
     */
    private PageDto pageDto;

}
