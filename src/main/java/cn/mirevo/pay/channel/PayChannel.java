package cn.mirevo.pay.channel;

import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.order.OrderDelegate;
import cn.mirevo.pay.refund.RefundDelegate;

import java.util.List;

/**
 * 支付渠道接口
 */
public interface PayChannel extends OrderDelegate, RefundDelegate {

    /**
     * 获取支付渠道类型
     * @return
     */
    List<PayChannelType> getChannelType();
}
