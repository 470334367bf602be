package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * 招行扫码支付订单状态查询req
 */
@Data
public class CmbScanPayOrderStatusQueryReq extends CmbBaseBizReq {

    /**
     * 商户订单号
     */
    private String orderId;
}
