/*
 * Consumes the four events from PayEventPublisher and turns each into a transactional update
 * through PayTransactionService. The order, refund and transaction listeners return early when the
 * callback reports no status change. They run the service call between tryLock and unlock on a key
 * made of a prefix plus the order or transaction number. They log failures instead of propagating
 * them. The transaction listener also writes third-party fields directly when only those changed.
 * After a transition to failed, it inserts an alert PayEvent built from the transaction's stored
 * params. The refund batch listener calls the service with no lock.
 */
package cn.mirevo.pay.business.publish.handler;

import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.PayeeAccountType;
import cn.mirevo.pay.business.publish.event.OrderStatusChangeEvent;
import cn.mirevo.pay.business.publish.event.RefundBatchTriggerEvent;
import cn.mirevo.pay.business.publish.event.RefundStatusChangeEvent;
import cn.mirevo.pay.business.publish.event.TransStatusChangeEvent;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.component.DistributedLock;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;
import cn.mirevo.pay.dao.servicedao.PayTransServiceDao;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 支付核心数据更新处理器，处理支付核心订单，退款，交易数据的父子状态更新
 */
@Component
public class PayEventHandler {
    private static final Logger log = LoggerFactory.getLogger(PayEventHandler.class);
    @Autowired
    private PayOrderMapper payOrderMapper;
    @Autowired
    private PayTransactionService payTransactionService;
    /**
     * Shared across nodes; every locked path pairs tryLock(key, 5000) with unlock(key) in a
     * finally block.
     */
    @Resource
    private DistributedLock lock;
    @Autowired
    private PayTransServiceDao payTransServiceDao;
    @Autowired
    private PayTransMapper payTransMapper;
    @Autowired
    private PayEventMapper payEventMapper;

    /**
     * 处理订单状态改变事件,更新相关订单，退款，交易数据
     * @param orderStatusChangeEvent
     */
    @EventListener(OrderStatusChangeEvent.class)
    public void onOrderStatusChange(final OrderStatusChangeEvent orderStatusChangeEvent) {
        OrderCallBackData orderCallBackData = orderStatusChangeEvent.getOrderCallBackData();
        log.info("dealOrderStatusChange start, data={}", orderCallBackData);
        // An unchanged status ends handling before any database read.
        if (!orderCallBackData.isStatusChange()) {
            log.info("order status not change, orderCallBackData={}", orderCallBackData);
            return;
        }
        PayOrder oldPayOrder = payOrderMapper.queryByOrderNum(orderCallBackData.getOrderNum());
        if (oldPayOrder == null) {
            log.info("订单不存在,orderNum={}", orderCallBackData.getOrderNum());
            return;
        }
        // Once an order is PAID, this listener never updates it again, so a repeated or late
        // callback cannot alter a finished order.
        if (Objects.equals(oldPayOrder.getStatus(), OrderStatus.PAID.getValue())) {
            log.info("订单状态已结束,不能再刷新, orderNum={},orderStatus={}",
                    oldPayOrder.getOrderNum(), oldPayOrder.getStatus());
            return;
        }
        try {
            // Keys are per order number: order "A1" gives "OrderStatusChangeA1", so different
            // orders never contend for the same key.
            String key = "OrderStatusChange" + orderCallBackData.getOrderNum();
            // 多节点部署，分布式锁，防止多次消费
            try {
                lock.tryLock(key, 5000);
                payTransactionService.updatePayOrderStatusAndPayHeaderStatusWithTransaction(orderCallBackData, oldPayOrder);
            } catch (InterruptedException e) {
                log.error("order status change deal with error", e);
                // The rethrown exception is caught by the outer catch below after the finally
                // block unlocks, so it is logged twice and never reaches the publisher.
                throw e;
            } finally {
                // Runs whether or not the update throws, so the key is always released.
                lock.unlock(key);
            }
        } catch (Exception e) {
            // Any service failure is only logged, and the caller's publish call returns normally.
            log.error("updatePayOrderStatusAndPayHeaderStatusWithTransaction with error", e);
        }
    }

    /**
     * 处理退款状态改变事件
     * @param refundStatusChangeEvent
     */
    @EventListener(RefundStatusChangeEvent.class)
    public void onRefundStatusChange(final RefundStatusChangeEvent refundStatusChangeEvent) {
        RefundCallBackData refundCallBackData = refundStatusChangeEvent.getRefundCallBackData();
        // Unlike the order path, there is no existence check here; only the status flag gates the
        // update.
        if (!refundCallBackData.isStatusChange()) {
            log.info("order refund status not change, refundCallBackData={}", refundCallBackData);
            return;
        }
        try {
            // The prefix differs from the order lock's prefix, so a refund and an order update for
            // the same order number use separate keys.
            String key = "OrderRefundStatusChange" + refundCallBackData.getOrderNum();
            // 多节点部署，分布式锁，防止多次消费
            try {
                lock.tryLock(key, 5000);
                payTransactionService.updateRefundStatusAndRefundHeaderStatusWithTransaction(refundCallBackData);
            } catch (InterruptedException e) {
                log.error("order refund status change deal with error", e);
                throw e;
            } finally {
                lock.unlock(key);
            }
        } catch (Exception e) {
            log.error("updateRefundStatusAndRefundHeaderStatusWithTransaction with error", e);
        }
    }

    /**
     * 处理交易状态改变事件
     * @param transStatusChangeEvent
     */
    @EventListener(TransStatusChangeEvent.class)
    public void onTransStatusChange(final TransStatusChangeEvent transStatusChangeEvent) throws Exception {
        log.info("onTransStatusChange with transStatusChangeEvent={}", transStatusChangeEvent);
        TransCallBackData transCallBackData = transStatusChangeEvent.getTransCallBackData();
        // Loaded before the status update, so the alert built at the end reflects the row as it
        // was before this callback.
        PayTrans payTrans = payTransServiceDao.queryTransByTransNum(transCallBackData.getTransNum());
        // 交易无变化时，表示更新外部交易流水号、返回msg，两者为任意一者有更新
        if (!transCallBackData.isStatusChange() && !StringUtils.isAllBlank(transCallBackData.getThirdPartMsg(), transCallBackData.getOutTransNum())) {
            log.info("trans status not change, transCallBackData={}", transCallBackData);
            // 如果交易有无变化，返回类型含有外部交易流水号，交易表写入外部交易流水号
            payTrans.setThirdPartMsg(transCallBackData.getThirdPartMsg());
            payTrans.setThirdPartStatus(transCallBackData.getThirdPartCode());
            payTrans.setOutTransNum(transCallBackData.getOutTransNum());
            // This write happens outside the distributed lock and outside the service transaction.
            payTransServiceDao.getPayTransMapper().updateById(payTrans);
            return;
        }
        try {
            // Locked per transaction number, e.g. "TransStatusChangeT9" for transaction "T9".
            String key = "TransStatusChange" + transCallBackData.getTransNum();
            // 多节点部署，分布式锁，防止多次消费
            try {
                lock.tryLock(key, 5000);
                payTransactionService.updateTransStatusAndRefundHeaderStatusWithTransaction(transCallBackData);
            } catch (InterruptedException e) {
                log.error("trans status change deal with error", e);
                throw e;
            } finally {
                lock.unlock(key);
            }
        } catch (Exception e) {
            // Errors are swallowed, so the failure check below still runs even when the status
            // update threw.
            log.error("updateTransStatusAndRefundHeaderStatusWithTransaction with error", e);
        }
        log.info("onTransStatusChange updateTransStatusAndRefundHeaderStatusWithTransaction finish");

        // Decided from the callback's target status, not from the stored row, so an alert is
        // written even if the update above failed.
        if (Objects.equals(TransStatus.TRANS_STATUS_FAILED, transCallBackData.getPostTransStatus())) {
            log.info("trans fail,ready to generate payEvent,transNum={}", transCallBackData.getTransNum());
            // May return null when the transaction has no refund header; buildPayEvent then stores
            // empty business numbers.
            PayRefundHeader refundHeader = payTransMapper.queryRefundHeader(transCallBackData.getTransNum());
            PayEvent payEvent = buildPayEvent(payTrans, refundHeader);
            // Not wrapped in a try, so an insert failure propagates out of this listener to the
            // publisher.
            payEventMapper.insert(payEvent);
            log.info("insert payEvent end,transNum={}", transCallBackData.getTransNum());
        }
    }

    /**
     * Builds a transfer-failure alert row from the transaction and its optional refund header.
     */
    private PayEvent buildPayEvent(PayTrans payTrans, PayRefundHeader refundHeader) {
        PayEvent payEvent = new PayEvent();
        payEvent.setAppId(payTrans.getAppId());
        // Each alert starts in the WAITING state.
        payEvent.setStatus(PayMessageStatus.WAITING.getValue());
        // 报警信息均由转账失败映射，保存消息格式
        TransWrongAccountDto transWrongAccountDto = new TransWrongAccountDto();
        // The account type is fixed to ALIPAY_ACCOUNT whatever the transaction's channel.
        transWrongAccountDto.setAccountType(PayeeAccountType.ALIPAY_ACCOUNT.getType());
        // The transaction's params JSON string is parsed into the account map, and the whole DTO
        // is then serialized as the message.
        transWrongAccountDto.setAccountMap(JSONObject.parseObject(payTrans.getParams()));
        payEvent.setMessage(JSON.toJSONString(transWrongAccountDto));
        payEvent.setEventType(PayEventType.TransWrongAccount.getType());
        payEvent.setBizTransNum(payTrans.getBizTransNum());
        // A random UUID with its hyphens removed yields a 32-character hex id.
        payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
        payEvent.setCreateTime(LocalDateTime.now());
        // An empty string, not null, marks the absence of a refund header in both refund and order
        // numbers.
        payEvent.setBizRefundNum(refundHeader != null ? refundHeader.getBizRefundNum() : "");
        payEvent.setBizOrderNum(refundHeader != null ? refundHeader.getBizOrderNum() : "");
        return payEvent;
    }

    /**
     * 更新退款批次状态
     */
    @EventListener(RefundBatchTriggerEvent.class)
    public void refundBatchTrigger(final RefundBatchTriggerEvent refundBatchTriggerEvent) {
        // A null event or header is logged as a warning and dropped.
        if (Objects.isNull(refundBatchTriggerEvent) || Objects.isNull(refundBatchTriggerEvent.getPayRefundHeader())) {
            log.warn("trigger event not valid");
            return;
        }
        // No distributed lock here, unlike the other listeners; failures are only logged.
        try {
            payTransactionService.updatePayBizRefundBatchStatusWithTransaction(refundBatchTriggerEvent.getPayRefundHeader());
        } catch (Exception e) {
            log.error(" with error", e);
        }
    }
}
