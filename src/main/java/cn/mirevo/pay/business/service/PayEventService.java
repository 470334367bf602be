package cn.mirevo.pay.business.service;

import cn.mirevo.pay.dao.entity.PayEvent;

import java.util.Collection;

/**
 * 支付-事件服务
 */
public interface PayEventService {

    /**
     * 保存消息到数据库并且推送
     * @param payEvent
     * @param doRetry 推送失败是否重试
     */
    void saveEvent2DBAndPush(PayEvent payEvent, boolean doRetry);

    /**
     * 推送事件
     * @param payEvent 支付事件消息
     */
    void pushEvent(PayEvent payEvent);

    /***
     * 发送消息到kafka
     * <em>多线程</em>
     * @param payEvent 支付事件消息
     */
    void sendKafka(PayEvent payEvent);

    /**
     * 发送事件到post地址
     * @param postUrl
     * @param payEvent
     */
    void sendByPost(String postUrl, PayEvent payEvent);

    /**
     * 异步推送事件
     * <em>多线程</em>
     * @param payEvents
     */
    void pushEventAsync(Collection<PayEvent> payEvents);
}
