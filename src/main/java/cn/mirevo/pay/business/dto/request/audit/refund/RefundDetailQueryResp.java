/*
 * Returns one page of refund detail items together with its paging data.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class RefundDetailQueryResp implements Serializable {
    private List<RefundDetailItem> list;
    /**
     * 分页
     */
    private PageDto pageDto;
}
