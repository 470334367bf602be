package cn.mirevo.pay.business.dto.response;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * One page of payment configuration groups, plus the paging state used.
 */
@Data
public class PayConfigListResp implements Serializable {
    private List<PayConfigGroup> list;
    private PageDto pageDto;
}
