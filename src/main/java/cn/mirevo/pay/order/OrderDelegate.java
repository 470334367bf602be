package cn.mirevo.pay.order;

import cn.mirevo.pay.exception.ChannelException;
import cn.mirevo.pay.exception.IllegalCommandException;

/**
 * 订单代理委托
 */
public interface OrderDelegate {

    /**
     * 下单
     *
     * @param orderCommand 下单的命令行
     * @return 下单的结果
     */
    OrderChannelResult<Object> order(OrderCommand orderCommand) throws IllegalCommandException, ChannelException;

    /**
     * 订单查询
     *
     * @param orderQueryCommand 订单查询参数
     * @return 查询结果
     */
    OrderQueryChannelResult<Object> queryOrder(OrderQueryCommand orderQueryCommand)
            throws IllegalCommandException, ChannelException;

    /**
     * 取消订单
     *
     * @param orderCancelCommand 取消定单命令行
     * @return 取消结果
     */
    OrderCancelChannelResult cancel(OrderCancelCommand orderCancelCommand)
            throws IllegalCommandException, ChannelException;
}
