/*
 * Holds the inputs for creating a payment order: total amount, order number, title and payment
 * timeout in minutes.
 */
package cn.mirevo.pay.order;

import cn.mirevo.pay.core.BaseCommand;

import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
public class OrderCommand extends BaseCommand {

    /**
     * 交易总金额
     */
    private BigDecimal totalAmount;
    /**
     * 交易订单号
     */
    private String orderNum;
    /**
     * 交易标题
     */
    private String subject;
    /**
     * 交易支付过期时间，单位分钟
     */
    private int timeoutMinute;

    public OrderCommand() {
    }
}
