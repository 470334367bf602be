/*
 * Carries a refund callback payload to the refund status listener.
 */
package cn.mirevo.pay.business.publish.event;

import cn.mirevo.pay.notification.RefundCallBackData;

import lombok.Data;

@Data
public class RefundStatusChangeEvent {
    private RefundCallBackData refundCallBackData;
}
