package cn.mirevo.pay.dao.mapper;

import cn.mirevo.pay.dao.dto.RefundAuditDto;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayBizRefundBatchRelation;
import cn.mirevo.pay.dao.plugin.SuperMapper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 退款批次与退款单关系表 Mapper 接口
 * </p>
 *
 */
public interface PayBizRefundBatchRelationMapper extends SuperMapper<PayBizRefundBatchRelation> {

    /**
     * 查询业务退款单所在的退款批次（多个时取最新的）
     *
     * @param bizRefundNum 业务退款单号
     * @return 退款批次，不在批次中时为null
     */
    PayBizRefundBatch queryBizRefundBatchByBizRefundNum(@Param("bizRefundNum") String bizRefundNum);

    /**
     * 退款批次下所有退款单的成功退款金额之和
     *
     * @param batchNum 批次号
     * @return 成功退款金额（没有时为0）
     */
    BigDecimal querySuccessAmountByBatchNum(@Param("batchNum") String batchNum);

    /**
     * 退款批次下已开始退款（处理中或已结束）的退款单个数
     *
     * @param batchNum 批次号
     * @return 个数
     */
    int queryStartedCount(@Param("batchNum") String batchNum);

    /**
     * 查询退款单所在批次的审核备注
     *
     * @param bizRefundNums 业务退款单号
     * @return 业务退款单号和备注
     */
    List<RefundAuditDto> queryRemarkByBizRefundNums(@Param("bizRefundNums") Collection<String> bizRefundNums);
}
