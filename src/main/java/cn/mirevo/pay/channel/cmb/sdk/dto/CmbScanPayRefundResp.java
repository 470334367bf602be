/*
 * Holds the refund reply on top of CmbBaseResp: upstream order and refund numbers, the merchant
 * refund number, the refunded amount, and separate trade and refund status codes.
 */
package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * Every value is kept as a String, so callers must parse amounts and statuses.
 */
@Data
public class CmbScanPayRefundResp extends CmbBaseResp {
    /**
     * 上游订单ID
     */
    private String bankOrderNo;

    /**
     * 上游退款单ID
     */
    private String bankRefundSerialNo;

    /**
     * 中间单号
     */
    private String refundRefNo;

    /**
     * 原商户支付订单号
     */
    private String outRefundNum;

    /**
     * 商户退款流水号
     */
    private String refundNo;

    /**
     * 退款金额
     */
    private String refundAmount;

    /**
     * 交易状态
     */
    private String tradeStatus;

    /**
     * 退款状态
     */
    private String refundStatus;
}
