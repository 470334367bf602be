/*
 * Carries one QR code string, set through the all-arguments constructor.
 */
package cn.mirevo.pay.channel.alipay.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 当面付扫码支付的下单结果:二维码链接
 */
@Data
@AllArgsConstructor
public class AlipayTradePrecreateVo {

    private String qrCode;
}
