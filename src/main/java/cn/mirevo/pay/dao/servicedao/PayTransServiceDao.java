/*
 * Data access helper for transfers (PayTrans) and their batches, built on three injected mappers.
 * It looks up non-deleted transfers by number or status and finds batch relations by transfer ids.
 * updateTransBatch goes from a transfer to its latest batch relation, reloads every transfer in
 * that batch, then rewrites the batch's success amount and status. The class holds no state beyond
 * the mappers, and each call issues its own queries.
 */
package cn.mirevo.pay.dao.servicedao;

import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PayTransServiceDao {

    @Resource
    private PayTransMapper payTransMapper;

    @Resource
    private PayBizTransBatchMapper bizTransBatchMapper;

    @Resource
    private PayBizTransBatchRelationMapper bizTransBatchRelationMapper;

    /**
     * Gives callers the raw transfer mapper for queries this class does not wrap.
     */
    public PayTransMapper getPayTransMapper() {
        return this.payTransMapper;
    }

    public PayTrans queryTransByTransNum(String transNum) {
        LambdaQueryWrapper<PayTrans> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayTrans::getTransNum, transNum);
        // isDeleted 0 selects live rows only, and selectOne expects at most one live row per
        // transfer number.
        queryWrapper.eq(PayTrans::getIsDeleted, 0L);
        return payTransMapper.selectOne(queryWrapper);
    }

    /**
     * Returns only the first page of up to 100 matching live transfers, so a caller polling by
     * status sees at most 100 rows per call; the limit relies on the pagination interceptor.
     */
    public List<PayTrans> queryTransByStatus(int transStatus) {
        LambdaQueryWrapper<PayTrans> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayTrans::getStatus, transStatus);
        queryWrapper.eq(PayTrans::getIsDeleted, 0L);
        return payTransMapper.selectPage(new Page<>(1, 100), queryWrapper).getRecords();
    }

    /**
     * 根据转账单id查询所在的打款批次关系
     *
     * @param transIds 转账单id
     * @return 批次关系
     */
    public List<PayBizTransBatchRelation> queryByTransIds(Collection<Long> transIds) {
        // Null or empty input returns a new empty list without querying, because an IN clause with
        // no values is not valid SQL.
        if (CollectionUtils.isEmpty(transIds)) {
            return Lists.newArrayList();
        }
        LambdaQueryWrapper<PayBizTransBatchRelation> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(PayBizTransBatchRelation::getTransId, transIds);
        return bizTransBatchRelationMapper.selectList(queryWrapper);
    }

    /**
     * 转账单状态变化后,更新所在打款批次的成功金额和状态
     *
     * @param payTrans 转账单
     */
    public void updateTransBatch(PayTrans payTrans) {
        // Takes the relation with the highest id, the most recently inserted one, if a transfer
        // was linked to more than one batch; last appends a raw limit 1 so that selectOne gets a
        // single row.
        LambdaQueryWrapper<PayBizTransBatchRelation> relationWrapper = new LambdaQueryWrapper<>();
        relationWrapper.eq(PayBizTransBatchRelation::getTransId, payTrans.getId());
        relationWrapper.orderByDesc(PayBizTransBatchRelation::getId);
        relationWrapper.last("limit 1");
        PayBizTransBatchRelation relation = bizTransBatchRelationMapper.selectOne(relationWrapper);
        // A transfer that belongs to no batch leaves nothing to update.
        if (Objects.isNull(relation)) {
            return;
        }
        PayBizTransBatch transBatch = bizTransBatchMapper.selectOne(new LambdaQueryWrapper<PayBizTransBatch>()
                .eq(PayBizTransBatch::getBatchNum, relation.getBatchNum()));
        // A relation whose batch number has no batch row also ends the method without a write.
        if (Objects.isNull(transBatch)) {
            return;
        }
        log.info("update bizTransBatch status before={}", transBatch.getStatus());
        // Collects every transfer id in the batch, so the totals are recomputed from stored rows
        // rather than adjusted by one transfer's change.
        List<Long> transIds = bizTransBatchRelationMapper.selectList(new LambdaQueryWrapper<PayBizTransBatchRelation>()
                .eq(PayBizTransBatchRelation::getBatchNum, transBatch.getBatchNum()))
                .stream().map(PayBizTransBatchRelation::getTransId).collect(Collectors.toList());
        List<PayTrans> transList = payTransMapper.selectBatchIds(transIds);
        // Sums transAmount over transfers in the success status only; for example, amounts 10, 20
        // and 30 with the first two succeeded give 30.
        BigDecimal successAmount = transList.stream()
                .filter(a -> TransStatus.TRANS_STATUS_SUCC.getValue().equals(a.getStatus()))
                .map(PayTrans::getTransAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Relies on status codes being ordered, so any status at or above the dealing value counts
        // as started.
        boolean started = transList.stream()
                .anyMatch(a -> a.getStatus() >= TransStatus.TRANS_STATUS_DEALING.getValue());
        // With a batch total of 60, succeeded amounts of 60 give FINISH, while 30 succeeded plus
        // one transfer dealing give REFUNDING; if neither holds, the stored status is kept.
        if (successAmount.compareTo(transBatch.getTotalTransAmount()) >= 0) {
            transBatch.setStatus(RefundBatchStatus.FINISH.getStatus());
        } else if (started) {
            transBatch.setStatus(RefundBatchStatus.REFUNDING.getStatus());
        }
        // The success amount is written even when the status does not change.
        transBatch.setSuccessTransAmount(successAmount);
        transBatch.setUpdateTime(LocalDateTime.now());
        log.info("update bizTransBatch status after={}", transBatch.getStatus());
        bizTransBatchMapper.updateById(transBatch);
    }
}
