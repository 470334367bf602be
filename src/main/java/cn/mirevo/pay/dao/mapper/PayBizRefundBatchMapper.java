package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.PayRefundCount;
import cn.mirevo.pay.dao.dto.RefundBatchQuery;
import cn.mirevo.pay.dao.dto.RefundDetailQuery;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 退款批次表 Mapper 接口
 * </p>
 *
 */
public interface PayBizRefundBatchMapper extends SuperMapper<PayBizRefundBatch> {

    /**
     * 查询业务退款单所在的、状态为初始化的退款批次
     *
     * @param bizRefundNum 业务退款单号
     * @return 初始化状态的退款批次，没有时为null
     */
    PayBizRefundBatch queryInitBatch(@Param("bizRefundNum") String bizRefundNum);

    /**
     * 按旧状态更新退款批次状态（旧状态不符时不更新）
     *
     * @param id 退款批次id
     * @param oldStatus 旧状态
     * @param newStatus 新状态
     * @return 更新条数
     */
    int updateStatusWithOldStatus(@Param("id") Long id,
                                  @Param("oldStatus") Integer oldStatus,
                                  @Param("newStatus") Integer newStatus);

    /**
     * CAS更新退款批次的状态和成功退款金额（状态和成功退款金额都与旧值一致时才更新）
     *
     * @param id 退款批次id
     * @param status 新状态
     * @param successRefundAmount 新的成功退款金额
     * @param oldStatus 旧状态
     * @param oldSuccessRefundAmount 旧的成功退款金额
     * @return 匹配的条数，0表示数据已被修改
     */
    int updateWithCas(@Param("id") Long id,
                      @Param("status") Integer status,
                      @Param("successRefundAmount") BigDecimal successRefundAmount,
                      @Param("oldStatus") Integer oldStatus,
                      @Param("oldSuccessRefundAmount") BigDecimal oldSuccessRefundAmount);

    /**
     * 退款批次列表
     *
     * @param query 查询条件
     * @return 退款批次列表
     */
    List<PayBizRefundBatch> queryRefundBatchList(RefundBatchQuery query);

    /**
     * 同条件查询的退款批次总数（用于分页）
     *
     * @param query 查询条件
     * @return 总数
     */
    Integer countRefundBatchList(RefundBatchQuery query);

    /**
     * 退款批次下的退款单列表
     *
     * @param query 查询条件
     * @return 退款单列表
     */
    List<PayRefundHeader> queryRefundHeaderList(RefundDetailQuery query);

    /**
     * 同条件查询的退款单总数（用于分页）
     *
     * @param query 查询条件
     * @return 总数
     */
    Integer countRefundHeaderList(RefundDetailQuery query);

    /**
     * 查询退款单下的退款子单
     *
     * @param refundHeaders 退款单
     * @return 退款子单列表
     */
    List<PayRefund> queryPayRefundList(@Param("refundHeaders") Collection<PayRefundHeader> refundHeaders);

    /**
     * 查询退款批次下每笔退款子单的状态和金额
     *
     * @param refundBatches 退款批次
     * @return 批次号、业务退款单号、退款子单状态和金额
     */
    List<PayRefundCount> queryRefundStatusAndAmount(@Param("refundBatches") Collection<PayBizRefundBatch> refundBatches);
}
