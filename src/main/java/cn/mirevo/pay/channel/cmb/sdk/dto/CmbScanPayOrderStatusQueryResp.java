package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * 订单信息查询Response DTO
 */
@Data
public class CmbScanPayOrderStatusQueryResp extends CmbBaseResp {
    /**
     * 通联订单处理结果状态 0000-成功
     */
    private String orderStatus;

    /**
     * 通联交易结果状态 0000-成功
     */
    private String txnStatus;

    /**
     * 订单支付状态
     */
    private String tradeStatus;

    /**
     * 订单金额
     */
    private String txnAmt;

    /**
     * 实际金额
     */
    private String amount;

    /**
     * 退款金额
     */
    private String refundAmount;

    /**
     * 上游订单号
     */
    private String bankOrderNo;

    /**
     * 上游唯一流水号
     */
    private String bankOrderId;

    /**
     * 商户退款流水号
     */
    private String outOrderNum;

    /**
     * 商户订单号
     */
    private String orderNo;
}
