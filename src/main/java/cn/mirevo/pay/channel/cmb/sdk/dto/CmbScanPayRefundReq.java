/*
 * Carries a scan-pay refund request on top of the shared CmbBaseBizReq fields: the new merchant
 * refund order number, the original payment order it reverses, both amounts as strings, and
 * optional reason, mode, fee and detail text.
 */
package cn.mirevo.pay.channel.cmb.sdk.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Lombok generates the accessors, and Jackson serializes refundAmount under the key refundAmt.
 */
@Data
public class CmbScanPayRefundReq extends CmbBaseBizReq {
    /**
     * 商户退款订单号
     */
    private String orderId;

    /**
     * 原商户支付订单号
     */
    private String origOrderId;

    /**
     * 商户原订单交易金额（单位分）
     */
    private String txnAmt;

    /**
     * 退款金额（单位分）
     */
    @JsonProperty("refundAmt")
    private String refundAmount;

    /**
     * 退款原因
     */
    private String refundReason;

    /**
     * 退款方式
     */
    private String refundMode;

    /**
     * 退货费用
     */
    private String refundServiceFee;

    /**
     * 退款说明
     */
    private String refundDesc;

    /**
     * 退款明细
     */
    private String subRefundOrderList;
}
