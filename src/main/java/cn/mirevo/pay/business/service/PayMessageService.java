package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.dao.entity.PayMessage;

/**
 * 支付-消息服务
 */
public interface PayMessageService {

    /**
     * 保存消息到数据库并且推送
     * @param payMessage
     * @param doRetry 推送失败是否重试
     */
    void saveMessage2DBAndPush(PayMessageDto payMessage, boolean doRetry);

    /**
     * 发送消息
     * <em>多线程</em>
     * @param payMessage 支付异步消息
     * @param payMessageEntity 支付异步消息实体
     */
    void pushMessage(PayMessageDto payMessage, PayMessage payMessageEntity);

    /**
     * 发送消息到kafka
     * <em>多线程</em>
     * @param payMessage 支付异步消息
     * @param payMessageEntity 支付异步消息实体
     */
    void sendKafka(PayMessageDto payMessage, PayMessage payMessageEntity);

    /**
     * 发送消息到post地址
     * @param postUrl
     * @param payMessage
     * @param payMessageEntity
     */
    void sendByPost(String postUrl, PayMessageDto payMessage, PayMessage payMessageEntity);
}
