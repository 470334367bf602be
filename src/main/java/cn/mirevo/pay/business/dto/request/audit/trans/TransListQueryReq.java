/*
 * Serializable request carrying the filters for a paged pay-out transaction list: business and
 * channel numbers, statuses, receiving account, channel type, time range, selected request ids,
 * business numbers, excluded corp ids and paging. Lombok generates the accessors, and validate
 * requires only corpId, so every other filter may be left null.
 */
package cn.mirevo.pay.business.dto.request.audit.trans;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 代付交易列表查询请求
 */
@Data
public class TransListQueryReq implements Serializable {
    /**
     * 商户ID，必填
     */
    private String corpId;
    /**
     * 业务单号(交易流水号)
     */
    private String bizTransQuery;
    /**
     * 代付单号 (渠道流水号)
     */
    private String transQuery;
    /**
     * 交易状态
     */
    private List<Integer> statusList;
    /**
     * 收款账户
     */
    private String receiveQuery;
    /**
     * 打款渠道
     */
    private Integer transChannelType;
    /**
     * 交易申请时间起始
     */
    private Date startTime;
    /**
     * 交易申请时间结束时间
     */
    private Date endTime;
    /**
     * 选定的请求ID
     */
    private List<String> selectedRequestId;
    /**
     * 分页参数
     */
    private PageDto pageDto;
    /**
     * 业务单号
     */
    private List<String> bizTransNums;
    /**
     * 需要排除的corpId
     */
    private List<String> excludeCorpIds;

    /**
     * 校验参数
     */
    public void validate() {
        // A null, empty or whitespace-only corpId throws IllegalArgumentException with this
        // message.
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
    }
}
