/*
 * Carries a refund header to the refund batch listener, which ignores null headers.
 */
package cn.mirevo.pay.business.publish.event;

import cn.mirevo.pay.dao.entity.PayRefundHeader;

import lombok.Data;

@Data
public class RefundBatchTriggerEvent {
    private PayRefundHeader payRefundHeader;
}
