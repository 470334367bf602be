/*
 * Holds a channel's order result, adding the external order number and jump link to the generic
 * channel result; defaultSucc builds a successful query result.
 */
package cn.mirevo.pay.order;

import cn.mirevo.pay.core.BaseChannelResult;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 下单的结果
 */
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Data
@NoArgsConstructor
public class OrderChannelResult<T> extends BaseChannelResult<T> {

    /**
     * 外部订单号
     */
    private String outOrderNum;

    /**
     * 跳转链接
     */
    private String jumpUrl;


    public static OrderQueryChannelResult defaultSucc() {
        OrderQueryChannelResult orderQueryChannelResult = new OrderQueryChannelResult();
        // A random UUID fills the external order number, so each call gives a different value.
        orderQueryChannelResult.setOutOrderNum(UUID.randomUUID().toString());
        orderQueryChannelResult.setSuccess(true);
        return orderQueryChannelResult;
    }

}
