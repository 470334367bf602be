/*
 * Reads and updates refund data for orders through MyBatis-Plus mappers, with lookups by business
 * number, amount sums, status counts and paged polling queries. The two updateRefundHeader
 * overloads are the write path: each recomputes a refund header's success amount and status from
 * its refund rows, saves it, and then calls updateBizRefundBatch. That method rolls the change up
 * into the business refund batch linked to the same business refund number. The batch write is a
 * compare-and-set that rereads and retries whenever another writer changed the row first.
 */
package cn.mirevo.pay.dao.servicedao;

import cn.mirevo.pay.business.dto.vo.RefundDetailDto;
import cn.mirevo.pay.business.enums.RefundDetailType;
import cn.mirevo.pay.business.status.ConvertTransferStatus;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayOrderHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PayRefundServiceDao {

    @Resource
    private PayOrderMapper payOrderMapper;

    @Resource
    private PayOrderHeaderMapper payOrderHeaderMapper;

    @Resource
    private PayRefundMapper payRefundMapper;

    @Resource
    private PayRefundHeaderMapper payRefundHeaderMapper;

    @Resource
    private PayTransMapper payTransMapper;

    @Resource
    private PayBizRefundBatchMapper bizRefundBatchMapper;

    /**
     * Maps a business refund number to its batch and aggregates success amounts and started counts
     * across a batch.
     */
    @Resource
    private PayBizRefundBatchRelationMapper bizRefundBatchRelationMapper;

    /**
     * Matches one order header by business order number, restricted to the given app ids;
     * selectOne expects at most one matching row.
     */
    public PayOrderHeader selectPayOrderHeaderOne(String bizOrderNum, Collection<String> appIds) {
        LambdaQueryWrapper<PayOrderHeader> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayOrderHeader::getBizOrderNum, bizOrderNum);
        lambdaQueryWrapper.in(PayOrderHeader::getAppId, appIds);
        return payOrderHeaderMapper.selectOne(lambdaQueryWrapper);
    }

    /**
     * Matches solely by business refund number.
     */
    public PayRefundHeader selectPayRefundHeaderOne(String bizRefundNum, Collection<String> appIds) {
        LambdaQueryWrapper<PayRefundHeader> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayRefundHeader::getBizRefundNum, bizRefundNum);
        return payRefundHeaderMapper.selectOne(lambdaQueryWrapper);
    }


    /**
     * Sums totalAmount over the header's orders whose status is PAID; orders in any other status
     * add nothing, and no orders gives BigDecimal.ZERO.
     */
    public BigDecimal getPaidAmount(Long payOrderHeaderId) {
        LambdaQueryWrapper<PayOrder> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayOrder::getOrderHeaderId, payOrderHeaderId);
        return payOrderMapper
                .selectList(lambdaQueryWrapper)
                .stream()
                .filter(payOrder -> Objects.equals(payOrder.getStatus(), OrderStatus.PAID.getValue()))
                .map(PayOrder::getTotalAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sums totals of every live refund header for the business order except failed or rejected
     * ones, so in-progress refunds count as already claimed. For example, headers of 30
     * (refunding), 20 (failed) and 10 (success) give 40. No rows give zero.
     */
    public BigDecimal getRefundAmount(String bizOrderNum) {
        LambdaQueryWrapper<PayRefundHeader> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayRefundHeader::getBizOrderNum, bizOrderNum);
        lambdaQueryWrapper.eq(PayRefundHeader::getIsDeleted, 0L);
        lambdaQueryWrapper.notIn(PayRefundHeader::getStatus, Sets.newHashSet(
                RefundHeaderStatus.REFUND_FAIL.getValue(),
                RefundHeaderStatus.REFUND_REJECT.getValue()));
        return payRefundHeaderMapper.selectList(lambdaQueryWrapper)
                .stream()
                .map(PayRefundHeader::getTotalAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Counts live refund rows under the header that are failed or canceled; updateRefundHeader
     * uses a nonzero count to mark a header with no success as failed.
     */
    public Integer queryRefundFailedCount(Long refundHeaderId) {
        LambdaQueryWrapper<PayRefund> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayRefund::getRefundHeaderId, refundHeaderId);
        lambdaQueryWrapper.in(PayRefund::getStatus, RefundStatus.REFUND_FAILED.getValue(), RefundStatus.REFUND_CANCELED.getValue());
        lambdaQueryWrapper.eq(PayRefund::getIsDeleted, 0L);
        return payRefundMapper.selectCount(lambdaQueryWrapper);
    }

    /**
     * Counts live refund rows still in init or refunding; a nonzero count keeps a partly
     * successful header in the partial-in-progress state.
     */
    public Integer queryRefundingCount(Long refundHeaderId) {
        LambdaQueryWrapper<PayRefund> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayRefund::getRefundHeaderId, refundHeaderId);
        lambdaQueryWrapper.in(PayRefund::getStatus, RefundStatus.REFUND_INIT.getValue(), RefundStatus.REFUNDING.getValue());
        lambdaQueryWrapper.eq(PayRefund::getIsDeleted, 0L);
        return payRefundMapper.selectCount(lambdaQueryWrapper);
    }

    /**
     * Exposes the injected mappers for queries this class does not wrap.
     */
    public PayOrderMapper getPayOrderMapper() {
        return this.payOrderMapper;
    }

    public PayOrderHeaderMapper getPayOrderHeaderMapper() {
        return this.payOrderHeaderMapper;
    }

    public PayRefundHeaderMapper getPayRefundHeaderMapper() {
        return this.payRefundHeaderMapper;
    }

    public PayRefundMapper getPayRefundMapper() {
        return this.payRefundMapper;
    }


    /**
     * Returns only the first page of 100 matching live headers, so a poller must call again after
     * updating them to reach the rest.
     */
    public List<PayRefundHeader> queryRefundHeaderByStatus(int refundHeaderStatus) {
        LambdaQueryWrapper<PayRefundHeader> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayRefundHeader::getStatus, refundHeaderStatus);
        queryWrapper.eq(PayRefundHeader::getIsDeleted, 0L);
        Page<PayRefundHeader> page = new Page<>(1, 100);
        IPage<PayRefundHeader> result = payRefundHeaderMapper.selectPage(page, queryWrapper);

        return result.getRecords();
    }


    /**
     * Same 100-row first-page limit as the header query, applied to live refund rows.
     */
    public List<PayRefund> queryRefundByStatus(int refundStatus) {
        LambdaQueryWrapper<PayRefund> queryWrapper = new LambdaQueryWrapper();
        queryWrapper.eq(PayRefund::getStatus, refundStatus);
        queryWrapper.eq(PayRefund::getIsDeleted, 0L);
        Page<PayRefund> page = new Page<>(1, 100);
        IPage<PayRefund> result = payRefundMapper.selectPage(page, queryWrapper);
        return result.getRecords();
    }


    /**
     * Recomputes the header from its refund rows. Rules in order: success >= total gives
     * REFUND_SUCCESS with a finish date; success > 0 gives PARTIAL_ING if any row is still
     * refunding, else PARTIAL_COMPLETE; success 0 with any failed or canceled row gives
     * REFUND_FAIL; otherwise REFUND_ING. Example: total 100, success 40, one row refunding gives
     * PARTIAL_ING.
     */
    public void updateRefundHeader(PayRefund payRefund) {
        PayRefundHeader refundHeader = payRefundHeaderMapper.selectById(payRefund.getRefundHeaderId());
        log.info("update refundHeader status before={}", refundHeader.getStatus());
        // The success amount comes from the database, so the triggering refund's new status must
        // already be saved.
        BigDecimal sucAmount = payRefundMapper.querySuccessAmountByRefundHeaderId(refundHeader.getId());
        Integer refundingCount = this.queryRefundingCount(refundHeader.getId());
        Integer failCount = this.queryRefundFailedCount(refundHeader.getId());
        refundHeader.setSuccessAmount(sucAmount);
        // compareTo is used rather than equals so that scale differences such as 100 versus 100.00
        // do not matter.
        if (sucAmount.compareTo(refundHeader.getTotalAmount()) >= 0) {
            refundHeader.setStatus(RefundHeaderStatus.REFUND_SUCCESS.getValue());
            refundHeader.setFinishDate(LocalDateTime.now());
        } else if (sucAmount.compareTo(BigDecimal.ZERO) > 0) { // 部分退款成功
            if (refundingCount != null && refundingCount > 0) {
                refundHeader.setStatus(RefundHeaderStatus.REFUND_PARTIAL_ING.getValue());
            } else {
                refundHeader.setStatus(RefundHeaderStatus.REFUND_PARTIAL_COMPLETE.getValue());
            }
        } else if (failCount != null && failCount > 0) { // 全部退款失败
            refundHeader.setStatus(RefundHeaderStatus.REFUND_FAIL.getValue());
        } else {
            refundHeader.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
        }
        refundHeader.setUpdateTime(LocalDateTime.now());
        log.info("update refundHeader status after={}", refundHeader.getStatus());
        // The header is written before the batch, because the batch's success amount is aggregated
        // from stored data.
        payRefundHeaderMapper.updateById(refundHeader);
        updateBizRefundBatch(refundHeader);
    }

    /**
     * Loops until updateWithCas reports a changed row. Each pass rereads the batch, recomputes its
     * success amount, and passes the status and amount just read as the expected old values; a
     * count of 0 means the row moved underneath, so the next pass starts from fresh data.
     */
    private void updateBizRefundBatch(PayRefundHeader refundHeader) {
        int count = 0;
        int tryTimes = 0;
        do {
            // 更新业务退款批次状态
            PayBizRefundBatch refundBatch = bizRefundBatchRelationMapper
                    .queryBizRefundBatchByBizRefundNum(refundHeader.getBizRefundNum());
            // A refund that belongs to no batch needs no batch update.
            if (Objects.isNull(refundBatch)) {
                break;
            }

            log.info("update bizRefundBatch status before={}", refundBatch.getStatus());
            // These old values are captured before any setter runs, because they form the
            // comparison condition of the CAS write.
            BigDecimal oldSuccessRefundAmount = refundBatch.getSuccessRefundAmount();
            Integer oldStatus = refundBatch.getStatus();
            BigDecimal newSuccessAmount = bizRefundBatchRelationMapper.querySuccessAmountByBatchNum(refundBatch.getBatchNum());
            int startedCount = bizRefundBatchRelationMapper.queryStartedCount(refundBatch.getBatchNum());
            // Batch status moves to FINISH once the aggregated success reaches the batch total;
            // otherwise to REFUNDING if any refund in it has started. If neither holds, the status
            // read is kept and only the amount changes.
            if (newSuccessAmount.compareTo(refundBatch.getTotalRefundAmount()) >= 0) {
                refundBatch.setStatus(RefundBatchStatus.FINISH.getStatus());
            } else if (startedCount > 0) {
                refundBatch.setStatus(RefundBatchStatus.REFUNDING.getStatus());
            }
            refundBatch.setSuccessRefundAmount(newSuccessAmount);
            refundBatch.setUpdateTime(LocalDateTime.now());
            log.info("update bizRefundBatch status after={}, tryTimes={}",
                    refundBatch.getStatus(), tryTimes);
            count = bizRefundBatchMapper.updateWithCas(refundBatch.getId(), refundBatch.getStatus(),
                    refundBatch.getSuccessRefundAmount(), oldStatus, oldSuccessRefundAmount);
            tryTimes++;
            // 更新失败，重新读取数据，重试
        } while (count == 0);
    }


    /**
     * Same status rules as the PayRefund overload, but triggered by a transfer, and a missing
     * header is ignored rather than dereferenced. A successful transfer's amount is added to the
     * refund success sum. Example: total 100, refunds succeeded 60, transfer of 40 succeeded gives
     * 100 and REFUND_SUCCESS.
     */
    public void updateRefundHeader(PayTrans payTrans) {
        PayRefundHeader refundHeader = payRefundHeaderMapper.selectById(payTrans.getRefundHeaderId());
        if (Objects.isNull(refundHeader)) {
            return;
        }
        log.info("update refundHeader status before={}", refundHeader.getStatus());
        BigDecimal sucAmount = payRefundMapper.querySuccessAmountByRefundHeaderId(refundHeader.getId());
        // The transfer amount is counted only when this transfer itself is successful; refund-row
        // counts still come from the database.
        if (payTrans.getStatus().equals(TransStatus.TRANS_STATUS_SUCC.getValue())) {
            sucAmount = sucAmount.add(payTrans.getTransAmount());
        }
        Integer refundingCount = this.queryRefundingCount(refundHeader.getId());
        Integer failCount = this.queryRefundFailedCount(refundHeader.getId());
        refundHeader.setSuccessAmount(sucAmount);
        if (sucAmount.compareTo(refundHeader.getTotalAmount()) >= 0) {
            refundHeader.setStatus(RefundHeaderStatus.REFUND_SUCCESS.getValue());
            refundHeader.setFinishDate(LocalDateTime.now());
        } else if (sucAmount.compareTo(BigDecimal.ZERO) > 0) { // 部分退款成功
            if (refundingCount != null && refundingCount > 0) {
                refundHeader.setStatus(RefundHeaderStatus.REFUND_PARTIAL_ING.getValue());
            } else {
                refundHeader.setStatus(RefundHeaderStatus.REFUND_PARTIAL_COMPLETE.getValue());
            }
        } else if (failCount != null && failCount > 0) { // 全部退款失败
            refundHeader.setStatus(RefundHeaderStatus.REFUND_FAIL.getValue());
        } else {
            refundHeader.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
        }
        refundHeader.setUpdateTime(LocalDateTime.now());
        log.info("update refundHeader status after={}", refundHeader.getStatus());
        payRefundHeaderMapper.updateById(refundHeader);
        updateBizRefundBatch(refundHeader);
    }


    /**
     * Successful refund amount recorded against a single payment order, as computed by the mapper
     * query.
     */
    public BigDecimal queryOrderHaveRefundAmount(String orderNum) {
        return payRefundMapper.querySuccAmountByOrderNum(orderNum);
    }


    /**
     * Order total minus the refund amount the mapper reports for that order, e.g. 100 paid and 30
     * refunded leaves 70.
     */
    public BigDecimal queryOrderAvailableRefundAmount(String orderNum) {
        return payOrderMapper.queryByOrderNum(orderNum).getTotalAmount().subtract(payRefundMapper.queryRefundAmountByOrderNum(orderNum));
    }

    /**
     * Builds the list of successful payouts for a header: successful live refund rows first, typed
     * REFUND, then successful live transfers, typed TRANS. An empty list means nothing succeeded.
     */
    public List<RefundDetailDto> querySuccessRefundDetail(Long refundHeaderId) {
        List<RefundDetailDto> result = Lists.newArrayList();
        LambdaQueryWrapper<PayRefund> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayRefund::getRefundHeaderId, refundHeaderId);
        queryWrapper.eq(PayRefund::getIsDeleted, 0L);
        queryWrapper.eq(PayRefund::getStatus, RefundStatus.REFUND_SUCCESS.getValue());
        List<PayRefund> refundList = payRefundMapper.selectList(queryWrapper);
        // A set, so each order is loaded once even when several refunds hit the same order.
        Set<String> orderNums = refundList.stream().map(a -> a.getOrderNum()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(orderNums)) {
            LambdaQueryWrapper<PayOrder> orderLambdaQueryWrapper = new LambdaQueryWrapper<>();
            orderLambdaQueryWrapper.in(PayOrder::getOrderNum, orderNums);
            List<PayOrder> orderList = payOrderMapper.selectList(orderLambdaQueryWrapper);
            // Collectors.toMap throws on a duplicate key, so each order number must match a single
            // order row.
            Map<String, PayOrder> orderNum2PayOrder = orderList.stream()
                    .collect(Collectors.toMap(a -> a.getOrderNum(), a -> a));
            List<RefundDetailDto> refundDetailDtoList = refundList.stream().map(a -> {
                // Channel type and out order number are not on the refund row and come from its
                // payment order.
                PayOrder payOrder = orderNum2PayOrder.get(a.getOrderNum());
                RefundDetailDto dto = new RefundDetailDto();
                dto.setAmount(a.getRefundAmount());
                dto.setRefundNum(a.getRefundNum());
                dto.setChannelType(payOrder.getChannelType());
                dto.setOutRefundNum(a.getOutRefundNum());
                dto.setSuccDate(DateUtil.asDate(a.getFinishDate()));
                dto.setOrderNum(a.getOrderNum());
                dto.setOutOrderNum(payOrder.getOutOrderNum());
                dto.setType(RefundDetailType.REFUND.getType());
                return dto;
            }).collect(Collectors.toList());
            result.addAll(refundDetailDtoList);
        }

        LambdaQueryWrapper<PayTrans> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(PayTrans::getStatus, TransStatus.TRANS_STATUS_SUCC.getValue());
        lambdaQueryWrapper.eq(PayTrans::getRefundHeaderId, refundHeaderId);
        lambdaQueryWrapper.eq(PayTrans::getIsDeleted, 0L);
        List<PayTrans> payTrans = payTransMapper.selectList(lambdaQueryWrapper);
        // Transfer entries fill transfer fields and the payment time instead of refund and order
        // fields.
        if(CollectionUtils.isNotEmpty(payTrans)){
            for (PayTrans payTran : payTrans) {
                RefundDetailDto dto = new RefundDetailDto();
                dto.setType(RefundDetailType.TRANS.getType());
                dto.setSuccDate(DateUtil.asDate(payTran.getPaymentTime()));
                dto.setAmount(payTran.getTransAmount());
                dto.setOutTransNum(payTran.getOutTransNum());
                dto.setTransNum(payTran.getTransNum());
                dto.setTransChannelType(payTran.getTransType());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Picks refund headers that may need a transfer fallback: failed or partially complete,
     * created within the last 15 days, not yet checked for conversion, and not deleted, at most
     * 500 per call.
     */
    public List<PayRefundHeader> queryNeedTrans(){
        Page<PayRefundHeader> page = new Page<>(0,500);
        LambdaQueryWrapper<PayRefundHeader> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(PayRefundHeader::getStatus, Lists.newArrayList(
                RefundHeaderStatus.REFUND_FAIL.getValue(), RefundHeaderStatus.REFUND_PARTIAL_COMPLETE.getValue()));
        // The 15-day window is measured back from the current time on each call.
        queryWrapper.ge(PayRefundHeader::getCreateTime, DateUtils.addDays(new Date(), -15));
        queryWrapper.eq(PayRefundHeader::getConvertTrans, ConvertTransferStatus.NOT_CHECK.getStatus());
        queryWrapper.eq(PayRefundHeader::getIsDeleted, 0L);
        IPage<PayRefundHeader> potentialRefundHeader = payRefundHeaderMapper.selectPage(page, queryWrapper);
        return potentialRefundHeader.getRecords();
    }

    /**
     * Only REFUND_FAILED rows, unlike queryRefundFailedCount, which also counts canceled ones.
     */
    public List<PayRefund> queryFailRefund(Long refundHeaderId){
        LambdaQueryWrapper<PayRefund> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayRefund::getRefundHeaderId, refundHeaderId);
        queryWrapper.eq(PayRefund::getStatus, RefundStatus.REFUND_FAILED.getValue());
        queryWrapper.eq(PayRefund::getIsDeleted, 0L);
        return payRefundMapper.selectList(queryWrapper);
    }

    /**
     * Lists the business refund numbers of every live refund header for the business order, in
     * query order; an unknown order gives an empty list.
     */
    public List<String> queryBizRefundNumsByBizOrderNum(String bizOrderNum) {
        LambdaQueryWrapper<PayRefundHeader> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(PayRefundHeader::getBizOrderNum, bizOrderNum);
        queryWrapper.eq(PayRefundHeader::getIsDeleted, 0L);
        List<PayRefundHeader> payRefundHeaders = payRefundHeaderMapper.selectList(queryWrapper);
        return payRefundHeaders.stream().map(a -> a.getBizRefundNum()).collect(Collectors.toList());
    }
}
