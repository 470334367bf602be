/*
 * Carries one payment event as mutable data: order, refund and transfer numbers, integer event and
 * status codes, a time and body text.
 */
package cn.mirevo.pay.business.event;

import lombok.Data;

import java.util.Date;

/**
 * Lombok generates accessors, equals, hashCode and toString over all ten fields.
 */
@Data
public class PayEvent {
    /**
     * 唯一id
     */
    private String uniqueId;

    private String appId;

    private String bizOrderNum;
    /**
     * 退款单号
     */
    private String bizRefundNum;
    /**
     * 转账单号
     */
    private String bizTransNum;

    private Integer eventType;

    private Integer orderStatus;

    private Integer refundOrderStatus;

    private Date eventTime;

    private String body;
}
