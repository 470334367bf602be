/*
 * Holds the result of an order payment callback: the order status before and after handling, the
 * external order number and status, the paid amount and success time. Lombok generates the
 * accessors and builder.
 */
package cn.mirevo.pay.notification;

import cn.mirevo.pay.business.status.OrderStatus;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OrderCallBackData {

    private OrderStatus preOrderStatus;
    private OrderStatus postOrderStatus;

    private String orderNum;
    private String outOrderStatus;
    private String outOrderNum;
    private BigDecimal paidAmount;
    private Date succDate;

    /**
     * Objects.equals treats two null statuses as equal, so that case counts as no change, while
     * null against a status counts as a change.
     */
    public boolean isStatusChange() {
        if (Objects.equals(preOrderStatus, postOrderStatus)) {
            return false;
        }
        return true;
    }


}
