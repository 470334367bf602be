/*
 * Drives refunds in scheduled passes. dealRefundHeader splits each REFUND_INIT refund header into
 * refund rows, one per paid order of its business order. dealRefund then sends new refund rows to
 * their order's channel, hands REFUNDING rows to status compensation, and asks the transaction
 * service to generate transfers for headers from queryNeedTrans. Each unit of work runs through
 * executeJobWithLock under a per-header or per-refund key. Each worker rereads its row and returns
 * unless it is still in the expected status, so a stale list entry does no work twice.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.MchConfigAdapterService;
import cn.mirevo.pay.business.service.PayRefundJobService;
import cn.mirevo.pay.business.service.PayStatusCompensateService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.common.utils.OutNumberUtils;
import cn.mirevo.pay.constant.ConstProp;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.dao.servicedao.PayOrderServiceDao;
import cn.mirevo.pay.dao.servicedao.PayRefundServiceDao;
import cn.mirevo.pay.exception.IllegalCommandException;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.refund.RefundChannelResult;
import cn.mirevo.pay.refund.RefundCommand;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 退款任务:审核通过的退款单拆成各笔支付的退款子单,发往支付渠道,并跟进渠道的退款状态
 */
@Service
public class PayRefundJobServiceImpl extends PayBaseService implements PayRefundJobService {
    private static final Logger log = LoggerFactory.getLogger(PayRefundJobServiceImpl.class);
    @Resource
    private PayRefundServiceDao payRefundServiceDao;
    @Resource
    private PayOrderServiceDao payOrderServiceDao;
    @Resource
    private PayTransactionService payTransactionService;
    @Resource
    private PayStatusCompensateService payStatusCompensateService;
    @Resource
    private PayChannelContext context;
    @Resource
    private PayEventPublisher payEventPublisher;
    @Resource
    private MchConfigAdapterService mchConfigAdapterService;
    @Resource
    private OutNumberUtils outNumberUtils;

    @Override
    public void dealRefundHeader() {
        // Uses the same lock key as generatePayTrans in dealRefund, so splitting a header and
        // generating its transfers go through one lock.
        for (PayRefundHeader header : payRefundServiceDao.queryRefundHeaderByStatus(RefundHeaderStatus.REFUND_INIT.getValue())) {
            executeJobWithLock(ConstProp.COMPENSATE_REFUND_HEADER_LOCK + header.getId(), () -> generateRefund(header.getId()));
        }
    }

    /**
     * 退款单金额依次分到未退完的已支付订单(金额从大到小),每笔不超过该订单剩余可退金额;
     * 没有可退的订单时退款单失败
     */
    private void generateRefund(Long refundHeaderId) {
        // Rereads the header inside the lock; the listed copy may already have moved on from
        // REFUND_INIT.
        PayRefundHeader header = payRefundServiceDao.getPayRefundHeaderMapper().selectById(refundHeaderId);
        if (header.getStatus() != RefundHeaderStatus.REFUND_INIT.getValue()) {
            return;
        }
        PayRefundMapper payRefundMapper = payRefundServiceDao.getPayRefundMapper();
        // The amount still to place is the header total minus what this header's existing refund
        // rows already hold, e.g. total 100 with 30 held leaves 70.
        BigDecimal remainAmount = header.getTotalAmount().subtract(payRefundMapper.queryHoldAmount(header.getId()));
        for (PayOrder payOrder : payRefundServiceDao.getPayOrderMapper().querySuccessOrderByBizOrderNum(header.getBizOrderNum())) {
            // Each order takes the smaller of the remainder and its unrefunded amount. With 70
            // left, order A (50 paid, 10 refunded) takes min(70, 40) = 40, leaving 30; order B (40
            // paid, 0 refunded) then takes min(30, 40) = 30, leaving 0.
            BigDecimal refundAmount = remainAmount.min(payOrder.getTotalAmount()
                    .subtract(payRefundMapper.queryRefundAmountByOrderNum(payOrder.getOrderNum())));
            // Zero or negative amounts add no row, so a fully refunded order or a used-up
            // remainder is skipped.
            if (refundAmount.compareTo(BigDecimal.ZERO) > 0) {
                payRefundMapper.insert(buildPayRefund(header, payOrder, refundAmount));
                remainAmount = remainAmount.subtract(refundAmount);
            }
        }
        // The header's status comes from the held amount after the inserts, not from remainAmount.
        // A header whose amount is only partly placed still becomes REFUND_ING, and one with
        // nothing held becomes REFUND_FAIL.
        boolean refunding = payRefundMapper.queryHoldAmount(header.getId()).compareTo(BigDecimal.ZERO) > 0;
        log.info("generateRefund bizRefundNum={}, refunding={}, remainAmount={}", header.getBizRefundNum(), refunding, remainAmount);
        header.setStatus(refunding ? RefundHeaderStatus.REFUND_ING.getValue() : RefundHeaderStatus.REFUND_FAIL.getValue());
        header.setUpdateTime(LocalDateTime.now());
        payRefundServiceDao.getPayRefundHeaderMapper().updateById(header);
        // The header event is published only after its new status has been written.
        payEventPublisher.publish(header);
    }

    /**
     * Copies the order's merchant and provider config ids, so the refund row refers to the same
     * configuration as the payment. The refund number is generated from the order's app id,
     * channel type and order number.
     */
    private PayRefund buildPayRefund(PayRefundHeader header, PayOrder payOrder, BigDecimal refundAmount) {
        PayRefund payRefund = new PayRefund();
        payRefund.setRefundHeaderId(header.getId());
        payRefund.setOrderNum(payOrder.getOrderNum());
        payRefund.setBizOrderNum(payOrder.getBizOrderNum());
        payRefund.setRefundNum(outNumberUtils.generateRefundNumber(payOrder.getAppId(), payOrder.getChannelType(),
                payOrder.getOrderNum()));
        payRefund.setRefundAmount(refundAmount);
        payRefund.setRemark(header.getReason());
        payRefund.setStatus(RefundStatus.REFUND_INIT.getValue());
        payRefund.setMchConfigId(payOrder.getMchConfigId());
        payRefund.setMchAppConfigId(payOrder.getMchAppConfigId());
        payRefund.setProviderMchConfigId(payOrder.getProviderMchConfigId());
        payRefund.setProviderMchAppConfigId(payOrder.getProviderMchAppConfigId());
        return payRefund;
    }

    @Override
    public void dealRefund() {
        for (PayRefund payRefund : payRefundServiceDao.queryRefundByStatus(RefundStatus.REFUND_INIT.getValue())) {
            // New refunds and status checks use different lock keys built from the same refund
            // number.
            executeJobWithLock(ConstProp.EXECUTE_REFUND_LOCK + payRefund.getRefundNum(), () -> refund(payRefund));
        }
        for (PayRefund payRefund : payRefundServiceDao.queryRefundByStatus(RefundStatus.REFUNDING.getValue())) {
            executeJobWithLock(ConstProp.REFUND_STATUS_LOCK + payRefund.getRefundNum(),
                    () -> payStatusCompensateService.compensateRefund(payRefund));
        }
        // Headers returned by queryNeedTrans get transfers generated under the header lock.
        for (PayRefundHeader header : payRefundServiceDao.queryNeedTrans()) {
            executeJobWithLock(ConstProp.COMPENSATE_REFUND_HEADER_LOCK + header.getId(),
                    () -> payTransactionService.generatePayTrans(header));
        }
    }

    /**
     * 退款子单发往支付订单的渠道:渠道受理为退款中,拒绝为退款失败;渠道异常时留待下次重试
     */
    private void refund(PayRefund payRefund) {
        // Rereads the row inside the lock and continues only while it is still REFUND_INIT.
        payRefund = payRefundServiceDao.getPayRefundMapper().selectById(payRefund.getId());
        if (!Objects.equals(payRefund.getStatus(), RefundStatus.REFUND_INIT.getValue())) {
            return;
        }
        PayOrder payOrder = payOrderServiceDao.selectPayOrder(payRefund.getOrderNum());
        RefundChannelResult<Object> result;
        try {
            // Only IllegalCommandException and IllegalArgumentException are turned into a failed
            // result. Any other exception leaves this method with the row still REFUND_INIT, so a
            // later pass picks it up again.
            result = context.getChannel(payOrder.getChannelType()).refund(buildRefundCommand(payRefund, payOrder));
        } catch (IllegalCommandException | IllegalArgumentException e) {
            result = new RefundChannelResult<>();
            result.setSuccess(false);
            result.setThirdPartMsg(e.getMessage());
        }
        log.info("refund refundNum={}, result={}", payRefund.getRefundNum(), result);
        // On failure only the channel's error code and message are written here; the status change
        // is carried by the event below.
        if (!result.isSuccess()) {
            payRefund.setThirdErrCode(result.getThirdPartCode());
            payRefund.setThirdErrMsg(result.getThirdPartMsg());
            payRefundServiceDao.getPayRefundMapper().updateById(payRefund);
        }
        // The event moves the refund from REFUND_INIT to REFUNDING when the channel accepted it,
        // otherwise to REFUND_FAILED.
        payEventPublisher.publish(RefundCallBackData.builder()
                .preRefundStatus(RefundStatus.REFUND_INIT)
                .postRefundStatus(result.isSuccess() ? RefundStatus.REFUNDING : RefundStatus.REFUND_FAILED)
                .outRefundStatus(result.getThirdPartCode())
                .outRefundNum(result.getOutRefundNum())
                .outOrderNum(payOrder.getOutOrderNum())
                .orderNum(payOrder.getOrderNum())
                .refundNum(payRefund.getRefundNum())
                .refundAmount(payRefund.getRefundAmount())
                .build());
    }

    /**
     * Channel and provider configs are looked up from the order's config ids. A new random request
     * id is generated on every attempt. mchConfigAdapter runs last, so it receives the fully
     * filled command.
     */
    private RefundCommand buildRefundCommand(PayRefund payRefund, PayOrder payOrder) {
        RefundCommand refundCommand = new RefundCommand();
        refundCommand.setRefundNum(payRefund.getRefundNum());
        refundCommand.setRefundAmount(payRefund.getRefundAmount());
        refundCommand.setRefundReason(payRefund.getRemark());
        refundCommand.setOrderNum(payOrder.getOrderNum());
        refundCommand.setOutOrderNum(payOrder.getOutOrderNum());
        refundCommand.setTotalAmount(payOrder.getTotalAmount());
        refundCommand.setAppId(payOrder.getAppId());
        refundCommand.setChannelConfig(payOrderServiceDao.queryChannelConfig(payOrder.getMchConfigId(),
                payOrder.getMchAppConfigId()));
        refundCommand.setProviderConfig(payOrderServiceDao.queryProviderChannelConfig(payOrder.getProviderMchConfigId(),
                payOrder.getProviderMchAppConfigId(), payOrder.getMchConfigId(), payOrder.getMchAppConfigId()));
        refundCommand.setChannelType(payOrder.getChannelType());
        refundCommand.setExtraParams(Maps.newHashMap());
        refundCommand.setRequestId(UUID.randomUUID().toString());
        refundCommand.setMchAppConfigId(payOrder.getMchAppConfigId());
        refundCommand.setProviderMchAppConfigId(payOrder.getProviderMchAppConfigId());
        refundCommand.setMchConfigId(payOrder.getMchConfigId());
        refundCommand.setProviderMchConfigId(payOrder.getProviderMchConfigId());
        mchConfigAdapterService.mchConfigAdapter(refundCommand);
        return refundCommand;
    }
}
