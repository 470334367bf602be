/*
 * Carries an order callback payload to the order status listener.
 */
package cn.mirevo.pay.business.publish.event;

import cn.mirevo.pay.notification.OrderCallBackData;

import lombok.Data;

@Data
public class OrderStatusChangeEvent {
    private OrderCallBackData orderCallBackData;
}
