/*
 * Holds the filter criteria for a refund-detail lookup, including paging through PageDto and corp
 * IDs to exclude; Lombok @Data supplies the accessors.
 */
package cn.mirevo.pay.dao.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 退款详情查询条件
 */
@Data
public class RefundDetailQuery {
    /**
     * 应用ID
     */
    private String appId;
    /**
     * Multi-value counterpart of appId; validate does not check it.
     */
    private Collection<String> appIds;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 来源
     */
    private Integer sourceType;

    /**
     * 批次号
     */
    private String refundBatchNum;

    /**
     * 单退款单号查询
     */
    private String bizRefundNumQuery;

    /**
     * 退款状态
     */
    private List<Integer> refundStatusList;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * 排除企业列表
     */
    private List<String> excludeCorpIds;

    /**
     * Only refundBatchNum is required: Guava's checkArgument throws IllegalArgumentException with
     * the given message when it is null, empty or whitespace such as "  ", and every other field
     * may stay null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(refundBatchNum), "批次号不能为空");
    }
}
