package cn.mirevo.pay.business.dto.request.audit.refund;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 退款批次查询
 */
@Data
public class RefundBatchQuery implements Serializable {
    // 主体id
    private String corpId;
    // 企业id
    private String appId;
    // 退款分组
    private Integer sourceType;
    // 商户退款单号
    private String bizRefundNumQuery;
    // 退款开始日期
    private Date startTime;
    // 退款结束日期
    private Date endTime;
    // 批次号
    private String batchNum;
    // 退款类型
    private List<Integer> refundType;
    // 分页
    private PageDto pageDto;
    // 排除的corpId
    private List<String> excludeCorpIds;
}
