/*
 * Wraps each kind of status payload (order, refund and transaction callbacks, and a refund header)
 * in its matching event object and publishes it through the Spring ApplicationContext. The
 * overload is chosen by the argument's static type, and the listener is chosen by event class, so
 * each publish call reaches the handler method registered for that event type. The event classes
 * are plain objects rather than ApplicationEvent subclasses; Spring accepts such payloads and
 * routes them by their class.
 */
package cn.mirevo.pay.business.publish;

import cn.mirevo.pay.business.publish.event.OrderStatusChangeEvent;
import cn.mirevo.pay.business.publish.event.RefundBatchTriggerEvent;
import cn.mirevo.pay.business.publish.event.RefundStatusChangeEvent;
import cn.mirevo.pay.business.publish.event.TransStatusChangeEvent;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PayEventPublisher {
    /**
     * Used here only to publish events.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 订单状态改变事件
     * @param orderCallBackData
     */
    public void publish(OrderCallBackData orderCallBackData) {
        OrderStatusChangeEvent orderStatusChangeEvent = new OrderStatusChangeEvent();
        orderStatusChangeEvent.setOrderCallBackData(orderCallBackData);
        applicationContext.publishEvent(orderStatusChangeEvent);
    }

    /**
     * 退款状态改变事件
     * @param refundCallBackData
     */
    public void publish(RefundCallBackData refundCallBackData) {
        RefundStatusChangeEvent refundStatusChangeEvent = new RefundStatusChangeEvent();
        refundStatusChangeEvent.setRefundCallBackData(refundCallBackData);
        applicationContext.publishEvent(refundStatusChangeEvent);
    }

    /**
     * 处理交易状态改变事件
     * @param transCallBackData
     */
    public void publish(TransCallBackData transCallBackData) {
        TransStatusChangeEvent transStatusChangeEvent = new TransStatusChangeEvent();
        transStatusChangeEvent.setTransCallBackData(transCallBackData);
        applicationContext.publishEvent(transStatusChangeEvent);
    }

    /**
     * Triggers a refund batch status refresh; the listener ignores the event when the header is
     * null.
     */
    public void publish(PayRefundHeader payRefundHeader) {
        RefundBatchTriggerEvent refundBatchTriggerEvent = new RefundBatchTriggerEvent();
        refundBatchTriggerEvent.setPayRefundHeader(payRefundHeader);
        applicationContext.publishEvent(refundBatchTriggerEvent);
    }
}
