/*
 * Holds one transfer batch's summary: total, success and failure counts and amounts, a status code
 * with its text, the remark and the operator name.
 */
package cn.mirevo.pay.business.dto.request.audit.trans;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * Lombok supplies accessors, equals and hashCode; nothing here keeps the success and failure
 * figures consistent with the totals.
 */
@Data
public class TransBatchItemDto implements Serializable {

    /**
     * 批次号
     */
    private String batchNum;

    /**
     * 总金额
     */
    private BigDecimal transAmount;

    /**
     * 打款条数
     */
    private Integer transCount;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 成功条数
     */
    private Integer successCount;
    /**
     * 成功金额
     */
    private BigDecimal successAmount;
    /**
     * 失败条数
     */
    private Integer failCount;
    /**
     * 失败金额
     */
    private BigDecimal failAmount;
    /**
     * 批次备注
     */
    private String remark;

    /**
     * 操作人
     */
    private String operatorName;

    /**
     * 批次状态
     */
    private Integer status;

    /**
     * 批次状态描述
     */
    private String statusDesc;
}
