package cn.mirevo.pay.business.dto.request.audit.refund;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 退款批次查询
 */
@Data
public class RefundBatchQueryResp implements Serializable {
    /**
     * list
     */
    private List<RefundBatchItem> list;
    /**
     * 分页
     */
    private PageDto pageDto;
}
