/*
 * Trans batch service on MyBatis-Plus ServiceImpl. baseMapper covers the batch table, and an
 * injected mapper inserts the relations between batches and transfers. batchInsertRelation is the
 * only method defined here.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchRelationMapper;
import cn.mirevo.pay.manager.payapp.service.BatchTransService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 打款批次
 */
@Service
public class BatchTransServiceImpl extends ServiceImpl<PayBizTransBatchMapper, PayBizTransBatch> implements BatchTransService {

    private static final Logger log = LoggerFactory.getLogger(BatchTransServiceImpl.class);

    @Autowired
    private PayBizTransBatchRelationMapper transBatchRelationMapper;

    /**
     * Through the Spring proxy the whole loop is one transaction, rolled back on any exception;
     * null or empty input returns at once, and each relation costs one insert statement.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertRelation(Collection<PayBizTransBatchRelation> relations) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        for (PayBizTransBatchRelation relation : relations) {
            transBatchRelationMapper.insert(relation);
        }
        log.info("insert trans batch relations, size={}", relations.size());
    }
}
