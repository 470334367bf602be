package cn.mirevo.pay.channel;

import cn.mirevo.pay.business.enums.PayChannelCode;
import cn.mirevo.pay.notification.PayNotificationDelegate;

/**
 * 支付渠道通知接口
 */
public interface PayChannelNotification extends PayNotificationDelegate {

    /**
     * 渠道标识
     * @return
     */
    PayChannelCode getChannelCode();
}
