package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * 招行扫码支付退款状态查询req
 */
@Data
public class CmbScanPayRefundStatusQueryReq extends CmbBaseBizReq {

    /**
     * 原商户订单号
     */
    private String orderId;

    /**
     * 退款流水号
     */
    private String refundSerialNo;

    /**
     * 查询类型
     */
    private String queryType;
}
