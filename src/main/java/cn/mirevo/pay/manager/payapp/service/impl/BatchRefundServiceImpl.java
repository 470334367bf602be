/*
 * Refund batch service built on MyBatis-Plus ServiceImpl. Its baseMapper writes the batch table,
 * and a separately injected mapper writes the relations between batches and refunds. Only writes
 * are implemented: insertBizRefundBatch stores a batch and batchInsertRelation stores its
 * relations. The list and detail queries throw UnsupportedOperationException, so callers must
 * reach them through another service.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.dao.dto.RefundBatchItem;
import cn.mirevo.pay.dao.dto.RefundBatchQuery;
import cn.mirevo.pay.dao.dto.RefundDetailItem;
import cn.mirevo.pay.dao.dto.RefundDetailQuery;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayBizRefundBatchRelation;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchRelationMapper;
import cn.mirevo.pay.manager.payapp.service.BatchRefundService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 退款批次
 */
@Service
public class BatchRefundServiceImpl extends ServiceImpl<PayBizRefundBatchMapper, PayBizRefundBatch> implements BatchRefundService {

    private static final Logger log = LoggerFactory.getLogger(BatchRefundServiceImpl.class);

    @Autowired
    private PayBizRefundBatchRelationMapper refundBatchRelationMapper;

    @Override
    public List<RefundBatchItem> refundBatchList(RefundBatchQuery queryReq) {
        // 批次列表由PayRefundAuditService.refundBatchList提供
        throw new UnsupportedOperationException("refundBatchList");
    }

    @Override
    public List<RefundDetailItem> refundBatchDetail(RefundDetailQuery queryReq) {
        // 批次详情由PayRefundAuditService.refundBatchDetail提供
        throw new UnsupportedOperationException("refundBatchDetail");
    }

    @Override
    public void insertBizRefundBatch(PayBizRefundBatch batch) {
        // The log reads the id after insert, so it shows whatever key the insert placed on the
        // entity.
        baseMapper.insert(batch);
        log.info("insert refund batch, batchNum={}, id={}", batch.getBatchNum(), batch.getId());
    }

    /**
     * When called through the Spring bean, all inserts share one transaction that rolls back on
     * any exception, so one failed relation undoes the others from the same call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertRelation(Collection<PayBizRefundBatchRelation> relations) {
        // Null or empty input is a no-op and opens no writes.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        // Inserts one row per relation, so n relations cost n separate statements.
        for (PayBizRefundBatchRelation relation : relations) {
            refundBatchRelationMapper.insert(relation);
        }
        log.info("insert refund batch relations, size={}", relations.size());
    }
}
