/*
 * Holds the result of a refund callback: the refund status before and after handling, external and
 * internal order and refund numbers, the refund amount and date. Lombok generates the accessors
 * and builder.
 */
package cn.mirevo.pay.notification;

import cn.mirevo.pay.business.status.RefundStatus;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RefundCallBackData {

    private RefundStatus preRefundStatus;
    private RefundStatus postRefundStatus;
    private String outRefundStatus;
    private String outRefundNum;
    private String outOrderNum;
    private String orderNum;
    private String refundNum;
    private BigDecimal refundAmount;
    private Date refundDate;

    /**
     * Returns true only when the two statuses differ. With Objects.equals, two nulls count as
     * unchanged.
     */
    public boolean isStatusChange() {
        if (Objects.equals(preRefundStatus, postRefundStatus)) {
            return false;
        }
        return true;
    }


}
