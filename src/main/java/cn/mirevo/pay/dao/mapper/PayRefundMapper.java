package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayRefundExt;
import cn.mirevo.pay.dao.dto.RefundMchInfoDto;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 退款子单表 Mapper 接口
 * </p>
 *
 */
public interface PayRefundMapper extends SuperMapper<PayRefund> {


    /**
     * 根据退款单号查询退款信息
     *
     * @param refundNum 退款单号
     * @return 退款信息
     */
    @Select("select * from pay_refund where refund_num=#{refundNum}")
    PayRefund queryByRefundNum(@Param("refundNum") String refundNum);


    /**
     * 根据退款单头ID查询已退金额
     *
     * @param refundHeaderId 退款单头ID
     * @return 已退金额（从0开始累加）
     */
    @Select("select IFNULL(sum(refund_amount),0.0) from pay_refund where refund_header_id=#{refundHeaderId} and status=2 and is_deleted=0")
    BigDecimal querySuccessAmountByRefundHeaderId(@Param("refundHeaderId") Long refundHeaderId);


    /**
     * 查询该订单 已经成功退款的总金额
     *
     * @param orderNum 订单号
     * @return 已退款金额 累计
     */
    @Select("select IFNULL(sum(refund_amount),0.0) from pay_refund where order_num=#{orderNum} and status=2 and is_deleted=0")
    BigDecimal querySuccAmountByOrderNum(@Param("orderNum") String orderNum);

    /**
     * 查询该订单 退款单金额累计（计算剩余可退款额度时，退款单为【新建】【处理中】 【已成功】状态 都需要扣除）
     * @param orderNum 订单号
     * @return 退款单金额的累计
     */
    @Select("select IFNULL(sum(refund_amount),0.0) from pay_refund where order_num=#{orderNum} and status in (10,1,2) and is_deleted=0")
    BigDecimal queryRefundAmountByOrderNum(@Param("orderNum") String orderNum);

    /**
     * 查询退款单头下 已退款金额
     *
     * @param refundHeaderId 退款单头Id
     * @return 已退款总金额（不同于已成功退款金额，是按：已成功和未完成状态统计）
     */
    @Select("select IFNULL(sum(refund_amount),0.0) from pay_refund where refund_header_id=#{refundHeaderId} and status in (10,1,2) and is_deleted=0")
    BigDecimal queryHoldAmount(@Param("refundHeaderId") Long refundHeaderId);

    /**
     * 查询退款的详情
     * @param bizRefundNums 业务退款单号
     * @return 退款列表
     */
    List<PayRefundExt> queryByBizRefundNums(@Param("bizRefundNums") Collection<String> bizRefundNums);

    /**
     * 根据退款流水单号查询退款信息
     * @param refundSerialNos 退款流水单号
     * @return 退款信息
     */
    List<RefundMchInfoDto> queryBySerialNos(@Param("refundSerialNos") Set<String> refundSerialNos);

    /**
     * 根据退款单头ID查询退款子单
     *
     * @param refundHeaderId 退款单头ID
     * @return 退款子单列表
     */
    @Select("select * from pay_refund where refund_header_id=#{refundHeaderId} and is_deleted=0")
    List<PayRefund> queryByRefundHeaderId(@Param("refundHeaderId") Long refundHeaderId);
}
