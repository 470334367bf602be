/*
 * Records an outgoing message for an app as a WAITING row, then delivers it either by HTTP POST to
 * a callback URL chosen by message type or to one Kafka topic, depending on the app's callback
 * type. When a transaction is active, delivery waits until it commits, so a rolled-back insert is
 * never pushed. Each delivery path moves the row to SENDING and then to SUCCESS or FAIL through
 * updateStatus. updateStatus writes only the status and update time, keyed by the row id.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.enums.PayMessageType;
import cn.mirevo.pay.business.service.HttpClient;
import cn.mirevo.pay.business.service.PayMessageService;
import cn.mirevo.pay.common.enums.PayCallbackType;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.KafkaClientUtils;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayMessage;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayMessageMapper;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 推送支付、退款、转账消息给业务线:按业务线的回调方式发kafka或者post到回调地址
 */
@Slf4j
@Service
public class PayMessageServiceImpl implements PayMessageService {

    @Resource
    private PayMessageMapper payMessageMapper;
    @Resource
    private PayAppMapper payAppMapper;
    @Resource
    private KafkaClientUtils kafkaClientUtils;
    @Resource
    private HttpClient httpClient;

    @Value("${pay.kafka.messageTopic}")
    private String messageTopic;

    @Override
    public void saveMessage2DBAndPush(PayMessageDto payMessage, boolean doRetry) {
        PayMessage entity = new PayMessage();
        entity.setAppId(payMessage.getAppId());
        entity.setMsgType(payMessage.getMsgType());
        entity.setBizOrderNum(payMessage.getBizOrderNum());
        entity.setOrderNum(payMessage.getOrderNum());
        entity.setBizRefundNum(payMessage.getBizRefundNum());
        entity.setBizTransNum(payMessage.getBizTransNum());
        entity.setBody(payMessage.getBody());
        entity.setStatus(PayMessageStatus.WAITING.getValue());
        // updateStatus later updates by entity.getId(), so the push relies on this insert having
        // given the entity its id.
        payMessageMapper.insert(entity);
        // 事务提交后再推送,发送失败的消息保持失败状态,可重新推送
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // Spring calls afterCommit only after a successful commit; on rollback the callback
            // never runs and nothing is sent.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    pushMessage(payMessage, entity);
                }
            });
        } else {
            // With no active transaction synchronization, the push runs at once in the caller's
            // thread.
            pushMessage(payMessage, entity);
        }
    }

    @Override
    public void pushMessage(PayMessageDto payMessage, PayMessage payMessageEntity) {
        PayApp payApp = payAppMapper.queryByAppId(payMessage.getAppId());
        if (Objects.isNull(payApp)) {
            log.error("pushMessage app not exist, message={}", payMessage);
            // An unknown app id ends the attempt: the row is marked FAIL and nothing is sent.
            updateStatus(payMessageEntity, PayMessageStatus.FAIL);
            return;
        }
        // SENDING is written before dispatch. The asynchronous success or failure callbacks
        // overwrite it later, so SENDING on its own means no outcome has been recorded yet.
        updateStatus(payMessageEntity, PayMessageStatus.SENDING);
        // Only the URL callback type is sent by POST. Any other value, including null, goes to
        // Kafka.
        if (Objects.equals(PayCallbackType.URL.getType(), payApp.getCallbackType())) {
            sendByPost(callbackUrl(payApp, payMessage.getMsgType()), payMessage, payMessageEntity);
        } else {
            sendKafka(payMessage, payMessageEntity);
        }
    }

    /**
     * ORDER maps to the order URL and TRANS to the transfer URL. Every other message type falls
     * through to the refund URL.
     */
    private String callbackUrl(PayApp payApp, Integer msgType) {
        switch (PayMessageType.getType(msgType)) {
            case ORDER:
                return payApp.getCallbackOrderUrl();
            case TRANS:
                return payApp.getCallbackTransUrl();
            default:
                return payApp.getCallbackRefundUrl();
        }
    }

    @Override
    public void sendKafka(PayMessageDto payMessage, PayMessage payMessageEntity) {
        try {
            // The app id is the record key and the whole DTO, as JSON, is the value. Success and
            // failure are recorded in the future's callbacks, not in this thread.
            kafkaClientUtils.sendMessage(messageTopic, payMessage.getAppId(), JSON.toJSONString(payMessage))
                    .addCallback(result -> updateStatus(payMessageEntity, PayMessageStatus.SUCCESS),
                            ex -> {
                                log.error("sendKafka fail, message={}", payMessage, ex);
                                updateStatus(payMessageEntity, PayMessageStatus.FAIL);
                            });
        } catch (Exception e) {
            log.error("sendKafka fail, message={}", payMessage, e);
            updateStatus(payMessageEntity, PayMessageStatus.FAIL);
        }
    }

    @Override
    public void sendByPost(String postUrl, PayMessageDto payMessage, PayMessage payMessageEntity) {
        try {
            // The body is the DTO as JSON. Whether a response counts as success is decided inside
            // httpClient, which picks the success or failure callback.
            httpClient.postMessage(postUrl, JSON.toJSONString(payMessage),
                    (data, request, response) -> updateStatus(payMessageEntity, PayMessageStatus.SUCCESS),
                    (ex, request, response) -> {
                        log.error("sendByPost fail, url={}, message={}", postUrl, payMessage, ex);
                        updateStatus(payMessageEntity, PayMessageStatus.FAIL);
                    });
        } catch (Exception e) {
            log.error("sendByPost fail, url={}, message={}", postUrl, payMessage, e);
            updateStatus(payMessageEntity, PayMessageStatus.FAIL);
        }
    }

    /**
     * A fresh entity carrying only id, status and update time is passed to updateById, not the
     * full entity that was inserted.
     */
    private void updateStatus(PayMessage payMessageEntity, PayMessageStatus status) {
        PayMessage update = new PayMessage();
        update.setId(payMessageEntity.getId());
        update.setStatus(status.getValue());
        update.setUpdateTime(LocalDateTime.now());
        payMessageMapper.updateById(update);
    }
}
