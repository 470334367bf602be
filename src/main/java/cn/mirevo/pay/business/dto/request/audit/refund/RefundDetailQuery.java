/*
 * Carries the filters and paging for listing refund details within one batch, where only the batch
 * number is required.
 */
package cn.mirevo.pay.business.dto.request.audit.refund;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RefundDetailQuery implements Serializable {
    private String cropId;
    /**
     * 批次号
     */
    private String refundBatchNum;
    /**
     * 商户退款单号
     */
    private String bizRefundNumQuery;
    /**
     * 退款状态list
     */
    private List<Integer> refundStatusList;
    /**
     * 分页
     */
    private PageDto pageDto;
    // 排除的corpId
    private List<String> excludeCorpIds;

    /**
     * Throws IllegalArgumentException when refundBatchNum is null, empty or whitespace; every
     * other filter may stay null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(refundBatchNum), "批次号不能为空");
    }
}
