/*
 * Holds one string body, set through the all-arguments constructor.
 */
package cn.mirevo.pay.channel.alipay.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * APP支付、电脑网站支付的下单结果:APP支付为网关返回的内容,电脑网站支付为自动提交的表单
 */
@Data
@AllArgsConstructor
public class AlipayTradeAppVo {

    private String body;
}
