/*
 * Records the outcome of payment-channel callbacks and order placement in the database, and queues
 * notification messages for the calling application. Each public method runs in one Spring
 * transaction that rolls back on any exception. Payment callbacks update a PayOrder, then
 * recompute its PayOrderHeader from the orders listed under that header. Refund and transfer
 * callbacks update a PayRefund or PayTrans, hand it to the refund DAO, then check whether the
 * order header is now fully refunded. Messages are pushed only after the rows are written, and the
 * success checks use records read back from the database. Transfers are created here from refund
 * headers whose amount is not covered by held refunds.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.dto.vo.RefundDetailDto;
import cn.mirevo.pay.business.dto.vo.TransDetailDto;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.PayMessageType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.PayMessageService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.status.ConvertTransferStatus;
import cn.mirevo.pay.business.status.OrderHeaderStatus;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.OutNumberUtils;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayChannelServiceMapper;
import cn.mirevo.pay.dao.mapper.PayOrderHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.dao.servicedao.PayOrderServiceDao;
import cn.mirevo.pay.dao.servicedao.PayRefundServiceDao;
import cn.mirevo.pay.dao.servicedao.PayTransServiceDao;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.notification.TransCallBackData;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PayTransactionServiceImpl implements PayTransactionService {

    private static final Logger log = LoggerFactory.getLogger(PayTransactionServiceImpl.class);

    @Autowired
    private PayOrderMapper payOrderMapper;

    @Autowired
    private PayOrderHeaderMapper payOrderHeaderMapper;

    @Autowired
    private PayMessageService payMessageService;

    /**
     * Used both to list the orders under a header and to find or insert headers and orders when a
     * channel accepts an order.
     */
    @Autowired
    private PayOrderServiceDao orderServiceDao;

    @Autowired
    private PayRefundMapper payRefundMapper;

    /**
     * Besides its own refund-header updates and amount queries, this exposes the refund, refund
     * header, order and order header mappers that this class reaches through its getters.
     */
    @Autowired
    private PayRefundServiceDao payRefundServiceDao;

    @Autowired
    private PayTransServiceDao payTransServiceDao;

    @Autowired
    private PayChannelServiceMapper channelServiceMapper;

    @Autowired
    private PayBizRefundBatchMapper payBizRefundBatchMapper;

    @Autowired
    private PayBizRefundBatchRelationMapper payBizRefundBatchRelationMapper;

    @Autowired
    private PayEventPublisher payEventPublisher;


    /**
     * Generates the transNum of each transfer built from a refund header, keyed by the app id.
     */
    @Autowired
    private OutNumberUtils outNumberUtils;

    /**
     * Handles a payment callback for one order. It writes the callback's status and third-party
     * data onto the passed order, recomputes the owning header, then pushes an ORDER message if
     * the order reads back as PAID. Both writes share this transaction, so a failure in the header
     * step also undoes the order update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updatePayOrderStatusAndPayHeaderStatusWithTransaction(OrderCallBackData orderCallBackData,
                                                                      PayOrder oldPayOrder) throws Exception {
        log.info("updatePayOrderStatusAndPayHeaderStatusWithTransaction with orderCallBackData={},payOrder={}",
                orderCallBackData, oldPayOrder);

        // Must run before the header step. The header total is summed from the orders as stored,
        // and this write is what lets the current order count as PAID.
        updatePayOrderStatus(orderCallBackData, oldPayOrder);

        // 2.更新PayOrder头信息
        if (updatePayOrderHeader(oldPayOrder)) {
            // No orders were found under the header, so no message is pushed. The order update
            // above still commits.
            return;
        }

        //3. 推送消息
        PayOrder payOrder = payOrderMapper.queryByOrderNum(oldPayOrder.getOrderNum());
        // Reads the order back by orderNum instead of trusting the in-memory copy, so the message
        // goes out only when the stored status is PAID. A callback carrying any other status
        // updates the rows but sends nothing.
        if (Objects.equals(payOrder.getStatus(), OrderStatus.PAID.getValue())) {
            PayMessageDto message = buildOrderMessage(orderCallBackData, payOrder);
            payMessageService.saveMessage2DBAndPush(message, true);
        }
        log.info("dealOrderStatusChange end");

    }

    /**
     * The message body carries only the third-party order number from the callback; the app id and
     * order numbers come from the stored order.
     */
    private PayMessageDto buildOrderMessage(OrderCallBackData orderCallBackData, PayOrder payOrder) {
        PayMessageDto message = new PayMessageDto();
        message.setAppId(payOrder.getAppId());
        message.setBizOrderNum(payOrder.getBizOrderNum());
        message.setOrderNum(payOrder.getOrderNum());
        message.setMsgType(PayMessageType.ORDER.getValue());
        JSONObject map = new JSONObject();
        map.put("outOrderNum", orderCallBackData.getOutOrderNum());
        message.setBody(JSON.toJSONString(map));
        return message;
    }

    /**
     * Returns true only when the header has no orders, which tells the caller to stop. A missing
     * header makes Preconditions throw NullPointerException, which rolls the whole callback back.
     */
    private boolean updatePayOrderHeader(PayOrder oldPayOrder) {
        PayOrderHeader payOrderHeader = payOrderHeaderMapper.selectById(oldPayOrder.getOrderHeaderId());
        Preconditions.checkNotNull(payOrderHeader, "orderHeaderId不存在,orderHeaderId:%s", oldPayOrder.getOrderHeaderId());

        List<PayOrder> payOrderList = orderServiceDao.selectListByHeaderId(oldPayOrder.getOrderHeaderId());
        if (CollectionUtils.isEmpty(payOrderList)) {
            log.error("已支付订单查询不到, orderHeaderId={}", oldPayOrder.getOrderHeaderId());
            return true;
        }

        // Only non-deleted orders in PAID status count. Example: a header amount of 100 with paid
        // orders of 60 and 40 sums to 100, so the header becomes PAID. With only the 60 order it
        // becomes PARTIAL. With no paid orders the sum is 0, the status is left as it was, and
        // paidAmount is still written as 0.
        BigDecimal totalAmount = payOrderList.stream().filter(order -> order.getIsDeleted() == 0
                && Objects.equals(OrderStatus.PAID.getValue(), order.getStatus()))
                .map(PayOrder::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 100 and 100.00 compare equal here. A total above the header
        // amount also counts as fully paid.
        if (totalAmount.compareTo(payOrderHeader.getAmount()) >= 0) {
            payOrderHeader.setStatus(OrderHeaderStatus.PAID.getValue());
            setCompleteDate(payOrderHeader);
        } else if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
            payOrderHeader.setStatus(OrderHeaderStatus.PARTIAL.getValue());
            setCompleteDate(payOrderHeader);
        } else if (totalAmount.compareTo(BigDecimal.ZERO) == 0) {

        }
        payOrderHeader.setPaidAmount(totalAmount);
        payOrderHeader.setUpdateTime(LocalDateTime.now());
        payOrderHeaderMapper.updateById(payOrderHeader);
        return false;
    }

    /**
     * Keeps the first completion time; later callbacks that reach PARTIAL or PAID again leave it
     * unchanged.
     */
    private void setCompleteDate(PayOrderHeader payOrderHeader) {
        if (Objects.isNull(payOrderHeader.getCompleteDate())) {
            payOrderHeader.setCompleteDate(LocalDateTime.now());
        }
    }

    /**
     * Overwrites the status, third-party number and third-party status from the callback without
     * checking the current status. paymentTime is set only when the new status is PAID and the
     * callback has a success date; otherwise any earlier value stays.
     */
    private void updatePayOrderStatus(OrderCallBackData orderCallBackData, PayOrder oldPayOrder) {
        //更新第三方交易号
        oldPayOrder.setStatus(orderCallBackData.getPostOrderStatus()
                .getValue());
        oldPayOrder.setOutOrderNum(orderCallBackData.getOutOrderNum());
        oldPayOrder.setThirdPartStatus(orderCallBackData.getOutOrderStatus());
        if (Objects.equals(orderCallBackData.getPostOrderStatus(), OrderStatus.PAID) &&
                Objects.nonNull(orderCallBackData.getSuccDate())) {
            oldPayOrder.setPaymentTime(DateUtil.asLocalDateTime(orderCallBackData.getSuccDate()));
        }
        oldPayOrder.setUpdateBy(-1L);
        oldPayOrder.setUpdateTime(LocalDateTime.now());
        payOrderMapper.updateById(oldPayOrder);
    }

    /**
     * Handles a refund callback. It updates the refund unless it is already final, lets the refund
     * DAO update its header, and marks the order and order header refunded when the success totals
     * match. It pushes a REFUND message when the header is fully refunded, or a REFUND_FAIL
     * message when this refund failed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateRefundStatusAndRefundHeaderStatusWithTransaction(
            RefundCallBackData refundCallBackData) throws Exception {
        log.info("updateRefundStatusAndRefundHeaderStatusWithTransaction with refundCallBackData={}",
                refundCallBackData);
        PayOrder payOrder = payOrderMapper.queryByOrderNum(
                refundCallBackData.getOrderNum());

        PayRefund payRefund = payRefundMapper.queryByRefundNum(refundCallBackData.getRefundNum());
        // Callbacks can repeat or arrive out of order. Once a refund is in a final status, later
        // callbacks are logged and dropped so they cannot move it back.
        if (RefundStatus.getFinalStatusSet().contains(payRefund.getStatus())) {
            log.warn("退款单状态已结束,refundNum={}, 当前状态为:{},要更新的状态为:{}",
                    payRefund.getRefundNum(), RefundStatus.get(payRefund.getStatus()),
                    refundCallBackData.getPostRefundStatus());
            return;
        }
        payRefund.setOutRefundNum(refundCallBackData.getOutRefundNum());
        payRefund.setStatus(refundCallBackData.getPostRefundStatus().getValue());
        // finishDate is written only when the callback has a refund date; a callback without one
        // keeps the previous value.
        if (Objects.nonNull(refundCallBackData.getRefundDate())) {
            payRefund.setFinishDate(DateUtil.asLocalDateTime(refundCallBackData.getRefundDate()));
        }
        payRefundMapper.updateById(payRefund);
        // Receives the refund after its new status is written. The header is read again afterwards
        // rather than reused, so the message checks below see whatever this call changed.
        payRefundServiceDao.updateRefundHeader(payRefund);

        //判断PayOrder是否已经全部退款完成
        if (Objects.equals(refundCallBackData.getPostRefundStatus(), RefundStatus.REFUND_SUCCESS)) {
            // This is the total already refunded for the order, as summed by the refund DAO.
            // BigDecimal.equals also compares scale, so the order is marked refunded only when
            // value and scale both match: 50.00 matches 50.00 but not 50.0.
            BigDecimal successAmount = payRefundServiceDao.queryOrderHaveRefundAmount(payOrder.getOrderNum());
            if (payOrder.getTotalAmount().equals(successAmount)) {
                payOrder.setRefunded(true);
                payRefundServiceDao.getPayOrderMapper().updateById(payOrder);
            }
            // Runs for every successful refund, not just one that completes the order, because the
            // order header can hold several orders and is checked against the sum of its refund
            // headers.
            orderHeaderRefunded(payRefund.getRefundHeaderId());
        }
        //推送消息
        PayRefundHeader newPayRefundHeader = payRefundServiceDao.getPayRefundHeaderMapper()
                .selectById(payRefund.getRefundHeaderId());

        // A REFUND message is sent only once the header's success amount equals its total and the
        // header status is REFUND_SUCCESS; scale must match here too. The body lists the
        // successful refund details of this header.
        if (newPayRefundHeader.getTotalAmount().equals(newPayRefundHeader.getSuccessAmount())
                && Objects.equals(newPayRefundHeader.getStatus(), RefundHeaderStatus.REFUND_SUCCESS.getValue())) {
            List<RefundDetailDto> list = payRefundServiceDao.querySuccessRefundDetail(newPayRefundHeader.getId());
            PayMessageDto message = buildRefundMessage(newPayRefundHeader, payOrder, list);
            payMessageService.saveMessage2DBAndPush(message, true);
        }

        // 退款失败处理
        if (Objects.equals(RefundStatus.REFUND_FAILED.getValue(), payRefund.getStatus())) {
            log.info("退款失败，更新客户中心退款状态, orderNo:{}, refundNo:{}", payOrder.getBizOrderNum(),
                    newPayRefundHeader.getBizRefundNum());
            // Built inline without a body: the business refund number and the order identifiers
            // are all the receiver gets about the failed refund.
            PayMessageDto message = new PayMessageDto();
            message.setMsgType(PayMessageType.REFUND_FAIL.getValue());
            message.setBizRefundNum(newPayRefundHeader.getBizRefundNum());
            message.setAppId(payOrder.getAppId());
            message.setOrderNum(payOrder.getOrderNum());
            message.setBizOrderNum(payOrder.getBizOrderNum());
            payMessageService.saveMessage2DBAndPush(message, true);
        }
    }

    /**
     * Variant for refunds tied to an order: the order numbers come from the PayOrder.
     */
    private PayMessageDto buildRefundMessage(PayRefundHeader payRefundHeader, PayOrder payOrder,
                                             List<RefundDetailDto> list) {
        PayMessageDto message = new PayMessageDto();
        message.setMsgType(PayMessageType.REFUND.getValue());
        message.setBizRefundNum(payRefundHeader.getBizRefundNum());
        message.setAppId(payOrder.getAppId());
        message.setOrderNum(payOrder.getOrderNum());
        message.setBizOrderNum(payOrder.getBizOrderNum());
        message.setBody(JSON.toJSONString(list));
        return message;
    }

    /**
     * Variant for transfers made for a refund: there is no orderNum, and bizOrderNum is taken from
     * the refund header.
     */
    private PayMessageDto buildRefundMessage(PayRefundHeader payRefundHeader, PayTrans payTrans,
                                             List<RefundDetailDto> list) {
        PayMessageDto message = new PayMessageDto();
        message.setMsgType(PayMessageType.REFUND.getValue());
        message.setBizRefundNum(payRefundHeader.getBizRefundNum());
        message.setAppId(payTrans.getAppId());
        message.setBizOrderNum(payRefundHeader.getBizOrderNum());
        message.setBody(JSON.toJSONString(list));
        return message;
    }

    /**
     * Handles a transfer callback. A transfer whose refund header is found updates that header and
     * may complete the refund, in which case a REFUND message is pushed. A transfer with no such
     * header pushes a TRANS message on success instead.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateTransStatusAndRefundHeaderStatusWithTransaction(TransCallBackData transCallBackData) throws Exception {
        log.info("updateTransStatusAndRefundHeaderStatusWithTransaction with transCallBackData={}",
                transCallBackData);
        PayTrans payTrans = payTransServiceDao.queryTransByTransNum(
                transCallBackData.getTransNum());

        //如果已经更新最终状态例如 TRANS_STATUS_SUCC 且这里支付宝先来了回调了那么不应该更新
        if (TransStatus.getFinalStatusSet().contains(payTrans.getStatus())) {
            log.warn("转账单状态已结束,refundNum={}, 当前状态为:{},要更新的状态为:{}",
                    payTrans.getTransNum(), TransStatus.get(payTrans.getStatus()),
                    transCallBackData.getPostTransStatus());
            return;
        }
        // The success time is the moment this callback is processed, not a time taken from the
        // callback; buildTransMessage reports it as the success time.
        if (Objects.equals(transCallBackData.getPostTransStatus(), TransStatus.TRANS_STATUS_SUCC)) {
            payTrans.setPaymentTime(LocalDateTime.now());
        }

        payTrans.setOutTransNum(transCallBackData.getOutTransNum());
        payTrans.setStatus(transCallBackData.getPostTransStatus().getValue());
        payTrans.setThirdPartMsg(transCallBackData.getThirdPartMsg());
        payTrans.setThirdPartStatus(transCallBackData.getThirdPartCode());
        // Writes the transfer row first, then passes the updated transfer to the refund-header
        // update and the transfer-batch update.
        payTransServiceDao.getPayTransMapper().updateById(payTrans);
        payRefundServiceDao.updateRefundHeader(payTrans);
        payTransServiceDao.updateTransBatch(payTrans);


        // 判断PayOrder是否已经全部退款完成
        if (Objects.equals(transCallBackData.getPostTransStatus(), TransStatus.TRANS_STATUS_SUCC)) {
            // Same order-header check as for refunds, reached through the refund header the
            // transfer belongs to. If no header is found, orderHeaderRefunded does nothing.
            orderHeaderRefunded(payTrans.getRefundHeaderId());
        }

        //推送消息
        PayRefundHeader newPayRefundHeader = payRefundServiceDao.getPayRefundHeaderMapper()
                .selectById(payTrans.getRefundHeaderId());
        // A missing header here means the transfer is not tied to a refund, so it is reported as a
        // plain transfer.
        if (Objects.nonNull(newPayRefundHeader)) {
            if (newPayRefundHeader.getTotalAmount().equals(newPayRefundHeader.getSuccessAmount())
                    && Objects.equals(newPayRefundHeader.getStatus(), RefundHeaderStatus.REFUND_SUCCESS.getValue())) {
                List<RefundDetailDto> list = payRefundServiceDao.querySuccessRefundDetail(newPayRefundHeader.getId());
                PayMessageDto message = buildRefundMessage(newPayRefundHeader, payTrans, list);
                payMessageService.saveMessage2DBAndPush(message, true);
            }
        } else {
            // Only successful standalone transfers are reported; other statuses are stored without
            // a message.
            if (Objects.equals(transCallBackData.getPostTransStatus(), TransStatus.TRANS_STATUS_SUCC)) {
                PayMessageDto message = buildTransMessage(payTrans);
                payMessageService.saveMessage2DBAndPush(message, true);
            }
        }
    }

    /**
     * The body lists the transfer details. The success time is the paymentTime set when the
     * success callback was processed.
     */
    private PayMessageDto buildTransMessage(PayTrans payTrans) {
        PayMessageDto message = new PayMessageDto();
        message.setMsgType(PayMessageType.TRANS.getValue());
        message.setBizTransNum(payTrans.getBizTransNum());
        message.setAppId(payTrans.getAppId());
        TransDetailDto dto = new TransDetailDto();
        dto.setOutTransNum(payTrans.getOutTransNum());
        dto.setTransNum(payTrans.getTransNum());
        dto.setTransType(payTrans.getTransType());
        dto.setSuccessTime(DateUtil.asDate(payTrans.getPaymentTime()));
        dto.setTransAmount(payTrans.getTransAmount());
        message.setBody(JSON.toJSONString(dto));
        return message;
    }

    /**
     * Marks the order header refunded when the success amounts of all its REFUND_SUCCESS refund
     * headers, matched by bizOrderNum, add up to the header amount. Example: a header amount of
     * 100 with successful refund headers of 30 and 70 sums to 100, so it is marked. Headers in
     * other statuses add nothing, and equals needs matching scale.
     */
    private void orderHeaderRefunded(Long refundHeaderId) {
        PayRefundHeader payRefundHeader = payRefundServiceDao.getPayRefundHeaderMapper().selectById(refundHeaderId);
        if (Objects.nonNull(payRefundHeader)) {
            PayOrderHeader payOrderHeader = payOrderHeaderMapper.queryByBizOrderNum(
                    payRefundHeader.getBizOrderNum());
            // A missing order header is logged and skipped instead of thrown, so the refund or
            // transfer update still commits.
            if (Objects.isNull(payOrderHeader)) {
                log.error("根据refundHeader中的bizOrderNum查询不到orderHeader,bizOrderNum={}", payRefundHeader.getBizOrderNum());
                return;
            }
            List<PayRefundHeader> refundHeaderList = payRefundServiceDao.getPayRefundHeaderMapper()
                    .queryByBizOrderNum(
                            payOrderHeader.getBizOrderNum());
            BigDecimal successRefundAmount = refundHeaderList.stream().filter(
                            refundHeader -> refundHeader.getStatus().equals(RefundHeaderStatus.REFUND_SUCCESS.getValue()))
                    .map(PayRefundHeader::getSuccessAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (payOrderHeader.getAmount().equals(successRefundAmount)) {
                payOrderHeader.setRefunded(true);
                payRefundServiceDao.getPayOrderHeaderMapper().updateById(payOrderHeader);
            }
        }
    }

    /**
     * Persists an order only when the channel accepted it. A rejected order creates no rows and
     * returns the channel's third-party code and message as a failure. Both results echo the
     * request id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public BaseResponse handleOrderChannelResultWithTransaction(OrderChannelResult orderChannelResult,
                                                                OrderCommand orderCommand,
                                                                OrderRequest orderRequest) {
        if (orderChannelResult.isSuccess()) {
            // Refund window in days for this channel's service code. plusDays below unboxes it, so
            // the channel must have a value configured.
            Integer refundValidGapDays = channelServiceMapper.queryRefundValidGapByChannelCode(
                    PayChannelType.get(orderCommand.getChannelType()).getServiceCode());

            PayOrderHeader payOrderHeader = orderServiceDao.queryByBizOrderNum(
                    orderRequest.getOrderHeaderDto().getBizOrderNum());

            // Several orders can share one header under the same bizOrderNum; the header is
            // inserted only for the first of them.
            if (Objects.isNull(payOrderHeader)) {
                payOrderHeader = orderServiceDao.insertPayOrderHeader(
                        orderCommand, orderChannelResult, orderRequest);
            }
            // Example: a gap of 7 puts the refund deadline 7 days after this call.
            LocalDateTime originRefundDeadline = LocalDateTime.now().plusDays(refundValidGapDays);
            PayOrder payOrder = orderServiceDao.insertPayOrder(orderCommand, orderChannelResult,
                    orderRequest, payOrderHeader, PayChannelType.get(orderCommand.getChannelType())
                            .getServiceCode(), originRefundDeadline);

            Map<String, Object> map = Maps.newHashMap();
            // Channel data is converted to a JSONObject and copied into extraData; with no data
            // the map stays empty rather than null.
            if (Objects.nonNull(orderChannelResult) && Objects.nonNull(orderChannelResult.getData())) {
                map.putAll((JSONObject) JSONObject.toJSON(orderChannelResult.getData()));
            }

            BaseResponse response = BaseResponse.ok(OrderData.builder()
                    .orderNum(orderCommand.getOrderNum()).outOrderNum(payOrder.getOutOrderNum())
                    .bizOrderNum(payOrder.getBizOrderNum()).jumpUrl(orderChannelResult.getJumpUrl())
                    .extraData(map)
                    .build());
            response.setRequestId(orderRequest.getRequestId());
            return response;
        } else {
            BaseResponse response = BaseResponse.fail(orderChannelResult.getThirdPartCode(),
                    orderChannelResult.getThirdPartMsg());
            response.setRequestId(orderRequest.getRequestId());
            return response;
        }
    }

    private static final Set<Integer> refundHeaderFinishStatus = Sets.newHashSet(
            RefundHeaderStatus.REFUND_SUCCESS.getValue(),
            RefundHeaderStatus.REFUND_FAIL.getValue(),
            RefundHeaderStatus.REFUND_PARTIAL_COMPLETE.getValue());

    /**
     * Moves the refund batch for this header's bizRefundNum from INIT to REFUNDING when the header
     * is REFUND_ING. Headers in any other status leave batches untouched.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updatePayBizRefundBatchStatusWithTransaction(PayRefundHeader payRefundHeader) {
        if (payRefundHeader.getStatus().equals(RefundHeaderStatus.REFUND_ING.getValue())) {
            //退款申请到正在退款中,更新退款批次的状态
            PayBizRefundBatch bizRefundBatch = payBizRefundBatchMapper.queryInitBatch(
                    payRefundHeader.getBizRefundNum());
            if (Objects.nonNull(bizRefundBatch)) {
                // Conditional update on the old status. A count of 0 means the batch was no longer
                // INIT, for example because a concurrent call moved it; it is left as it is
                // without error.
                int updateCount = payBizRefundBatchMapper.updateStatusWithOldStatus(
                        bizRefundBatch.getId(),
                        RefundBatchStatus.INIT.getStatus(),
                        RefundBatchStatus.REFUNDING.getStatus());
                if (updateCount > 0) {
                    log.info("update payBizRefundBatch id={} status from {} to {} success ",
                            bizRefundBatch.getId(), RefundBatchStatus.INIT.getDesc(),
                            RefundBatchStatus.REFUNDING.getDesc());
                }
            }
        }
    }

    /**
     * Creates a transfer for the part of a refund header not covered by held refund amounts, and
     * records on the header whether a transfer was made.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public PayRefundHeader generatePayTrans(PayRefundHeader payRefundHeader) {
        Preconditions.checkArgument(Objects.nonNull(payRefundHeader), "payRefundHeader不能为空");
        // Only the id of the argument is used. The header is reloaded so the amounts come from the
        // database, and the reloaded object is returned.
        payRefundHeader = payRefundServiceDao.getPayRefundHeaderMapper().selectById(payRefundHeader.getId());

        BigDecimal holdAmount = payRefundServiceDao.getPayRefundMapper()
                .queryHoldAmount(payRefundHeader.getId());
        // Example: a total of 100 with 70 held by refunds leaves 30 to transfer. A result of zero
        // or less creates no transfer and leaves the header and convertTrans unchanged.
        BigDecimal transAmount = payRefundHeader.getTotalAmount().subtract(holdAmount);
        if (transAmount.compareTo(BigDecimal.ZERO) > 0) {
            boolean generateTrans = false;
            // The account info is parsed from JSON into AliPayAccount, whichever channel type the
            // header names. A blank value means no transfer is created.
            if (StringUtils.isNotBlank(payRefundHeader.getTransAccountInfo())) {
                AliPayAccount accountInfo = JSONObject.parseObject(payRefundHeader.getTransAccountInfo(),
                        AliPayAccount.class);
                PayTrans payTrans = buildPayTrans(payRefundHeader, accountInfo, transAmount,
                        PayTransChannelType.get(payRefundHeader.getTransChannelType()));
                payTransServiceDao.getPayTransMapper().insert(payTrans);
                generateTrans = true;
            }
            //判断并标记退款单是否要转账
            if (generateTrans) {
                // Recorded either way so the header shows it was checked: CHECK_AND_CONVERT when a
                // transfer row was inserted, CHECK_AND_NOT_CONVERT when there was no account info.
                payRefundHeader.setConvertTrans(ConvertTransferStatus.CHECK_AND_CONVERT.getStatus());
            } else {
                payRefundHeader.setConvertTrans(ConvertTransferStatus.CHECK_AND_NOT_CONVERT.getStatus());
            }
            payRefundServiceDao.getPayRefundHeaderMapper().updateById(payRefundHeader);
        }
        return payRefundHeader;
    }

    /**
     * A new transfer starts in TRANS_STATUS_AUDIT and carries refundHeaderId, which the transfer
     * callback later uses to find this refund header.
     */
    private PayTrans buildPayTrans(PayRefundHeader payRefundHeader, AliPayAccount accountInfo, BigDecimal transAmount,
                                   PayTransChannelType transChannelType) {
        PayTrans payTrans = new PayTrans();
        payTrans.setAppId(payRefundHeader.getAppId());
        payTrans.setParams("");
        // bizTransNum is a random UUID with its hyphens removed, 32 hex characters; requestId
        // below keeps the hyphens.
        payTrans.setBizTransNum(UUID.randomUUID().toString().replace("-", ""));
        payTrans.setTransNum(outNumberUtils.generateTransNumber(payRefundHeader.getAppId()));
        payTrans.setTransAmount(transAmount);
        payTrans.setStatus(TransStatus.TRANS_STATUS_AUDIT.getValue());
        payTrans.setRefundHeaderId(payRefundHeader.getId());
        payTrans.setRemark("");
        payTrans.setTransType(transChannelType.getValue());
        payTrans.setPayeeAccountInfo("");
        payTrans.setPayeeCardNo("");
        // The parsed account is stored back as JSON, and its account number is copied into
        // recvCardNo.
        payTrans.setRevAccountInfo(JSONObject.toJSONString(accountInfo));
        payTrans.setRecvCardNo(accountInfo.getRecAccNo());
        payTrans.setTransConfigId(0L);
        payTrans.setRequestId(UUID.randomUUID().toString());
        payTrans.setSourceType(payRefundHeader.getSourceType());
        return payTrans;
    }
}
