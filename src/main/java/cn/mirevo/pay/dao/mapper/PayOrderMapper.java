/*
 * MyBatis annotation queries over pay_order: single-row lookups by order number, outer order
 * number, either of the two, or business order number, plus the paid, unrefunded sub-orders of a
 * business order, largest amount first. None of these queries filters on is_deleted. When the
 * order number and the outer number match different rows, queryByOrderNumOrOutOrderNum returns one
 * of them, because it sets no order before limit 1.
 */
package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Extends SuperMapper, so BaseMapper's CRUD and both logical-delete statements also apply to
 * PayOrder.
 */
public interface PayOrderMapper extends SuperMapper<PayOrder> {

    /**
     * 根据订单号查询订单
     */
    @Select("select * from pay_order where order_num=#{orderNum}")
    PayOrder queryByOrderNum(@Param("orderNum") String orderNum);


    /**
     * 根据业务单主号查询支付成功的支付子单
     * 未退款、支付成功的数据，按支付额从大到小排序
     *
     * @param bizOrderNum 业务单主号
     * @return 支付子单列表
     */
    @Select("select * from pay_order where biz_order_num=#{bizOrderNum} and refunded=0 and status=2 order by total_amount desc")
    List<PayOrder> querySuccessOrderByBizOrderNum(@Param("bizOrderNum") String bizOrderNum);


    /**
     * 根据订单号或外部订单号查询订单
     */
    @Select("select * from pay_order where order_num=#{orderNum} or out_order_num=#{outOrderNum} limit 1")
    PayOrder queryByOrderNumOrOutOrderNum(@Param("orderNum") String orderNum,
                                          @Param("outOrderNum") String outOrderNum);

    /**
     * 根据outOrderNum查询订单
     * @param outOrderNum out订单号
     * @return 订单
     */
    @Select("select * from pay_order where out_order_num=#{outOrderNum}")
    PayOrder queryByOutOrderNum(@Param("outOrderNum")String outOrderNum);



    /**
     * 通过业务订单号，获取业务订单
     * @param bizOrderNum 业务订单号
     * @return 订单
     */
    @Select("select * from pay_order where biz_order_num = #{bizOrderNum} limit 1")
    PayOrder queryBizOrderNum(@Param("bizOrderNum") String bizOrderNum);
}
