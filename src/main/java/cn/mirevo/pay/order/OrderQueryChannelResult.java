package cn.mirevo.pay.order;

import cn.mirevo.pay.business.status.OrderStatus;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 订单查询结果
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false)
@Data
@NoArgsConstructor
public class OrderQueryChannelResult<T> extends OrderChannelResult<T> {

    /**
     * 订单状态
     */
    private OrderStatus orderStatus;

    /**
     * 实际支付的金额
     */
    private BigDecimal totalAmount;

    /**
     * 成功的日期
     */
    private Date successDate;

}
