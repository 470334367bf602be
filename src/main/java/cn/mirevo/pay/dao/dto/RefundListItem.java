/*
 * Describes one row of a refund list, with identifiers, amounts, refund type, card number,
 * operator, batch number, creation time and status.
 */
package cn.mirevo.pay.dao.dto;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import com.fasterxml.jackson.annotation.JsonIgnore;

@Data
public class RefundListItem {
    /**
     * 应用ID
     */
    private String appId;

    /**
     * 退款头ID
     */
    private Long refundHeaderId;

    /**
     * 原始订单号
     */
    private String bizOrderNum;

    /**
     * 退款单号
     */
    private String bizRefundNum;

    /**
     * 订单金额
     */
    private BigDecimal totalAmount;

    /**
     * 应退金额
     */
    private BigDecimal needAmount;

    /**
     * 成功金额
     */
    @JsonIgnore
    private BigDecimal successAmount;

    /**
     * 退款类型
     */
    private Integer refundType;

    /**
     * 卡号
     */
    private String cardNo;

    /**
     * 来源类型
     */
    private String sourceType;

    /**
     * 发起人ID
     */
    private Long operatorId;

    /**
     * 发起人姓名
     */
    private String operatorName;

    /**
     * 批次号
     */
    private String batchNum;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 退款状态
     */
    private Integer status;

    /**
     * 退款状态描述
     */
    private String statusDesc;
}
