/*
 * Base for Alipay trade channels. It supplies the gateway URL, which falls back to the public
 * Alipay gateway when pay.alipay.gateway is unset, and an injected NotifyUrlUtils. Each subclass
 * does its own order and refund-query validation.
 */
package cn.mirevo.pay.channel.alipay;

import cn.mirevo.pay.channel.PayChannel;
import cn.mirevo.pay.common.utils.NotifyUrlUtils;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.refund.RefundQueryCommand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 支付宝交易渠道基类:网关地址、回调地址,以及各渠道的参数校验
 */
public abstract class AlipayTradeBaseRouter implements PayChannel {

    /**
     * 支付宝网关
     */
    @Value("${pay.alipay.gateway:https://openapi.alipay.com/gateway.do}")
    protected String gateway;

    @Autowired
    protected NotifyUrlUtils notifyUrlUtils;

    /**
     * 校验下单参数
     */
    protected abstract void validateOrderCommand(OrderCommand command);

    /**
     * 校验退款查询参数
     */
    protected abstract void validateQueryRefundCommand(RefundQueryCommand command);
}
