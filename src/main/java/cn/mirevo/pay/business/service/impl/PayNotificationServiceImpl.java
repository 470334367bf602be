/*
 * Routes a channel's asynchronous callback to that channel's notification handler, picked by the
 * last path segment of the request URL, and returns the text to answer the channel with. When the
 * handler's data is order, refund or transfer callback data with a post-status set, it is
 * published as a status-change event. Publishing errors are logged and swallowed, so the channel
 * still receives the handler's ack.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.PayNotificationService;
import cn.mirevo.pay.channel.PayChannelNotification;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.notification.HttpRequestContext;
import cn.mirevo.pay.notification.NotificationChannelResult;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;

import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 渠道回调:交给渠道的通知处理,状态有变化时发布状态变更事件,返回应答渠道的内容
 */
@Slf4j
@Service
public class PayNotificationServiceImpl implements PayNotificationService {

    /**
     * Reply used when there is no handler, when the handler returns null, or when the result has
     * no ack.
     */
    private static final String FAIL = "fail";

    @Resource
    private PayChannelContext payChannelContext;
    @Resource
    private PayEventPublisher payEventPublisher;

    @Override
    public Object handleNotification(HttpRequestContext context, String url) {
        // For example, "/pay/notify/abc" gives "abc". A URL without "/" gives an empty code.
        String channelCode = StringUtils.substringAfterLast(url, "/");
        PayChannelNotification notification = payChannelContext.getChannelNotification(channelCode);
        if (Objects.isNull(notification)) {
            log.warn("no notification of channel, url={}", url);
            return FAIL;
        }
        NotificationChannelResult<?> result = notification.notify(context);
        if (Objects.isNull(result)) {
            return FAIL;
        }
        Object data = result.getData();
        try {
            // A null post-status means the handler saw no state change, so nothing is published
            // for that data.
            if (data instanceof OrderCallBackData && Objects.nonNull(((OrderCallBackData) data).getPostOrderStatus())) {
                payEventPublisher.publish((OrderCallBackData) data);
            } else if (data instanceof RefundCallBackData && Objects.nonNull(((RefundCallBackData) data).getPostRefundStatus())) {
                payEventPublisher.publish((RefundCallBackData) data);
            } else if (data instanceof TransCallBackData && Objects.nonNull(((TransCallBackData) data).getPostTransStatus())) {
                payEventPublisher.publish((TransCallBackData) data);
            }
        } catch (Exception e) {
            log.error("publish notification data with error, url={}, data={}", url, data, e);
        }
        // 渠道未给出应答(例如验签失败)时应答失败
        return Objects.toString(result.getAck(), FAIL);
    }
}
