/*
 * Carries the filters and paging for listing the transfers inside one batch: company id, batch
 * number, wanted statuses and corp ids to exclude.
 */
package cn.mirevo.pay.business.dto.request.audit.trans;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 打款批次明细查询请求
 *
 */
@Data
public class TransBatchItemQuery implements Serializable {

    /**
     * 所属公司id
     */
    private String corpId;

    /**
     * 打款批次号
     */
    private String transBatchNum;

    /**
     * 批次内打款状态
     */
    private List<Integer> transStatusList;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * 排除的corpIds
     */
    private List<String> excludeCorpIds;

    /**
     * Only the batch number is required; corpId, statuses, exclusions and paging may be null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(transBatchNum), "批次号不能为空");
    }
}
