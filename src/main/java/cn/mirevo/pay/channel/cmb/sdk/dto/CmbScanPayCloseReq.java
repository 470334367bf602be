package cn.mirevo.pay.channel.cmb.sdk.dto;

import lombok.Data;

/**
 * 招行扫码支付关单req
 */
@Data
public class CmbScanPayCloseReq extends CmbBaseBizReq {

    /**
     * 商户订单号
     */
    private String orderId;
}
