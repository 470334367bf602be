package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.service.HttpClient;
import cn.mirevo.pay.business.service.PayEventService;
import cn.mirevo.pay.common.enums.PayCallbackType;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.KafkaClientUtils;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;

import com.alibaba.fastjson.JSON;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 推送审核事件给业务线:按业务线的回调方式发kafka或者post到事件回调地址
 */
@Slf4j
@Service
public class PayEventServiceImpl implements PayEventService {

    @Resource
    private PayEventMapper payEventMapper;
    @Resource
    private PayAppMapper payAppMapper;
    @Resource
    private KafkaClientUtils kafkaClientUtils;
    @Resource
    private HttpClient httpClient;

    @Value("${pay.kafka.eventTopic}")
    private String eventTopic;

    @Override
    public void saveEvent2DBAndPush(PayEvent payEvent, boolean doRetry) {
        payEvent.setStatus(PayMessageStatus.WAITING.getValue());
        payEventMapper.insert(payEvent);
        pushEventAsync(Collections.singletonList(payEvent));
    }

    /**
     * 推送已入库的事件,事务提交后推送
     */
    @Override
    public void pushEventAsync(Collection<PayEvent> payEvents) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    payEvents.forEach(PayEventServiceImpl.this::pushEvent);
                }
            });
        } else {
            payEvents.forEach(this::pushEvent);
        }
    }

    @Override
    public void pushEvent(PayEvent payEvent) {
        PayApp payApp = payAppMapper.queryByAppId(payEvent.getAppId());
        if (Objects.isNull(payApp)) {
            log.error("pushEvent app not exist, event={}", payEvent);
            updateStatus(payEvent, PayMessageStatus.FAIL);
            return;
        }
        updateStatus(payEvent, PayMessageStatus.SENDING);
        if (Objects.equals(PayCallbackType.URL.getType(), payApp.getCallbackType())) {
            sendByPost(payApp.getCallbackEventUrl(), payEvent);
        } else {
            sendKafka(payEvent);
        }
    }

    @Override
    public void sendKafka(PayEvent payEvent) {
        try {
            kafkaClientUtils.sendMessage(eventTopic, payEvent.getAppId(), toMessage(payEvent))
                    .addCallback(result -> updateStatus(payEvent, PayMessageStatus.SUCCESS),
                            ex -> {
                                log.error("sendKafka fail, event={}", payEvent, ex);
                                updateStatus(payEvent, PayMessageStatus.FAIL);
                            });
        } catch (Exception e) {
            log.error("sendKafka fail, event={}", payEvent, e);
            updateStatus(payEvent, PayMessageStatus.FAIL);
        }
    }

    @Override
    public void sendByPost(String postUrl, PayEvent payEvent) {
        try {
            httpClient.postMessage(postUrl, toMessage(payEvent),
                    (data, request, response) -> updateStatus(payEvent, PayMessageStatus.SUCCESS),
                    (ex, request, response) -> {
                        log.error("sendByPost fail, url={}, event={}", postUrl, payEvent, ex);
                        updateStatus(payEvent, PayMessageStatus.FAIL);
                    });
        } catch (Exception e) {
            log.error("sendByPost fail, url={}, event={}", postUrl, payEvent, e);
            updateStatus(payEvent, PayMessageStatus.FAIL);
        }
    }

    /**
     * 推送给业务线的事件
     */
    private String toMessage(PayEvent payEvent) {
        cn.mirevo.pay.business.event.PayEvent message = new cn.mirevo.pay.business.event.PayEvent();
        message.setUniqueId(payEvent.getUniqueId());
        message.setAppId(payEvent.getAppId());
        message.setBizOrderNum(payEvent.getBizOrderNum());
        message.setBizRefundNum(payEvent.getBizRefundNum());
        message.setBizTransNum(payEvent.getBizTransNum());
        message.setEventType(payEvent.getEventType());
        message.setOrderStatus(payEvent.getOrderStatus());
        message.setRefundOrderStatus(payEvent.getRefundOrderStatus());
        message.setEventTime(DateUtil.asDate(payEvent.getCreateTime()));
        message.setBody(payEvent.getMessage());
        return JSON.toJSONString(message);
    }

    private void updateStatus(PayEvent payEvent, PayMessageStatus status) {
        PayEvent update = new PayEvent();
        update.setId(payEvent.getId());
        update.setStatus(status.getValue());
        update.setUpdateTime(LocalDateTime.now());
        payEventMapper.updateById(update);
    }
}
