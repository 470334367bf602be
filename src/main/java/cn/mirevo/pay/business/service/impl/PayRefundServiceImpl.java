/*
 * Records refund requests against paid business orders, records refund-or-transfer requests that
 * carry a payout channel, changes transfer target accounts, and answers read-only queries about
 * refund progress and details. Each write entry point passes the request to the inherited
 * executeWithLock with a key built from the business order number, and supplies a lambda that does
 * the work. For refunds, that work checks the amount and the refund number and then inserts a
 * refund header waiting for audit. Target-info updates either rewrite the unfinished refund
 * headers of an order, generating transfer records and publishing events, or insert a new transfer
 * record beside an existing one. Query methods combine order headers, refund headers and transfer
 * records, and sum amounts in fen.
 */
package cn.mirevo.pay.business.service.impl;

import cn.mirevo.pay.business.dto.request.RefundOrTransRequest;
import cn.mirevo.pay.business.dto.request.RefundOrderReq;
import cn.mirevo.pay.business.dto.request.RefundQueryReq;
import cn.mirevo.pay.business.dto.request.RefundRequest;
import cn.mirevo.pay.business.dto.request.trans.TransTargetInfoReq;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.RefundAmountAndMchDto;
import cn.mirevo.pay.business.dto.response.RefundDetailResp;
import cn.mirevo.pay.business.dto.response.RefundOrderResp;
import cn.mirevo.pay.business.dto.response.RefundQueryResp;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.publish.PayEventPublisher;
import cn.mirevo.pay.business.service.PayRefundService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.service.annotation.AuthorizationPointCut;
import cn.mirevo.pay.business.status.ConvertTransferStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.utils.BigDecimalUtil;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.OutNumberUtils;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayCorpAppChannelMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayOrderHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;
import cn.mirevo.pay.dao.servicedao.PayRefundServiceDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "payRefundService"; executeWithLock and ServiceType, used by the
 * three write methods, come from PayBaseService.
 */
@Service("payRefundService")
public class PayRefundServiceImpl extends PayBaseService implements PayRefundService {

    private static final Logger log = LoggerFactory.getLogger(PayRefundServiceImpl.class);
    /**
     * Joined with bizOrderNum to form the key given to executeWithLock, so refund, refundOrTrans
     * and updateTransTargetInfo share one key per order: order "A1" gives "pay::A1".
     */
    public static final String PAY_LOCK_KEY_PREFIX = "pay::";


    @Resource
    private PayRefundServiceDao payRefundServiceDao;
    @Autowired
    private PayTransactionService payTransactionService;
    @Autowired
    private PayEventPublisher payEventPublisher;
    @Autowired
    private PayTransMapper payTransMapper;
    @Autowired
    private OutNumberUtils outNumberUtils;
    @Autowired
    private PayCorpAppChannelMapper payCorpAppChannelMapper;
    @Autowired
    private PayCorpAppMapper payCorpAppMapper;
    @Autowired
    private PayOrderHeaderMapper payOrderHeaderMapper;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;

    @Override
    @AuthorizationPointCut
    public BaseResponse refund(RefundRequest refundRequest) {
        log.info("refundRequest is {}", refundRequest);
        // validate runs before the try block, so anything it throws leaves this method instead of
        // becoming a params or service error response.
        refundRequest.validate();
        try {
            // The amount check runs before the insert inside the same lambda, so a rejected amount
            // or a repeated refund number throws before any header row is written.
            BaseResponse response = (BaseResponse) executeWithLock(refundRequest, PAY_LOCK_KEY_PREFIX + refundRequest.getBizOrderNum(),
                    ServiceType.SERVICE_TYPE_REFUND, () -> {
                        // 检查退款金额是否超过已支付金额
                        checkRefundAmount(refundRequest);
                        // 处理退款请求
                        handleRefundRequest(refundRequest);
                        BaseResponse baseResponse = BaseResponse.ok(null);
                        baseResponse.setRequestId(refundRequest.getRequestId());
                        return baseResponse;
                    });
            log.info("refund with response={}", JSON.toJSONString(response));
            return response;
        } catch (IllegalArgumentException iae) {
            log.error("refund with arguementException", iae);
            return BaseResponse.paramsError(iae.getMessage(), refundRequest.getRequestId());
        } catch (Exception e) {
            log.error("refund with error", e);
            return BaseResponse.serviceError(e.getMessage());
        }
    }

    // 退款和转账
    @Override
    @AuthorizationPointCut
    public BaseResponse refundOrTrans(RefundOrTransRequest refundOrTransRequest) {
        try {
            // Same check-then-insert sequence as refund, but handleRefundOrTransRequest also
            // stores the transfer channel and account data on the new header; RefundOrTransRequest
            // is accepted wherever a RefundRequest is expected.
            BaseResponse response = (BaseResponse) executeWithLock(refundOrTransRequest, PAY_LOCK_KEY_PREFIX + refundOrTransRequest.getBizOrderNum(),
                    ServiceType.SERVICE_TYPE_REFUND, () -> {
                        // 检查退款金额是否超过已支付金额
                        checkRefundAmount(refundOrTransRequest);
                        // 处理退款请求
                        handleRefundOrTransRequest(refundOrTransRequest);
                        // 返回退款结果
                        BaseResponse baseResponse = BaseResponse.ok(null);

                        baseResponse.setRequestId(refundOrTransRequest.getRequestId());
                        return baseResponse;
                    });
            log.info("refundOrTrans with response={}", JSON.toJSONString(response));
            return response;
        } catch (IllegalArgumentException iae) {
            log.error("refund with arguementException", iae);
            return BaseResponse.paramsError(iae.getMessage());
        } catch (Exception e) {
            log.error("refund with error", e);
            return BaseResponse.serviceError(e.getMessage());
        }
    }

    // 检查已支付金额减去已退款金额是否足够本次退款
    private void checkRefundAmount(RefundRequest refundRequest) {

        // The app ids of the request's corp scope both header lookups below, so orders and refund
        // numbers are only searched within that corp's apps.
        Set<String> appIds = payCorpAppMapper.queryAppIdsByCorpId(refundRequest.getCorpId());

        PayOrderHeader payOrderHeader = payRefundServiceDao.selectPayOrderHeaderOne(refundRequest.getBizOrderNum(), appIds);
        // 退款单号是唯一的
        PayRefundHeader payRefundHeader = payRefundServiceDao.selectPayRefundHeaderOne(refundRequest.getBizRefundNum(), appIds);
        Preconditions.checkArgument(Objects.nonNull(payOrderHeader), "无效业务订单" + refundRequest.getBizOrderNum());
        // An existing refund header with the same bizRefundNum in these apps rejects the request,
        // so each refund number can be submitted once.
        Preconditions.checkArgument(Objects.isNull(payRefundHeader), "bizRefundNum重复");
        // 已支付金额
        BigDecimal paidAmount = payRefundServiceDao.getPaidAmount(payOrderHeader.getId());
        // 已经退款金额
        BigDecimal refundedAmount = payRefundServiceDao.getRefundAmount(refundRequest.getBizOrderNum());
        // The request amount goes through centStrToYuan before the comparison, the same conversion
        // handleRefundRequest applies before storing totalAmount.
        BigDecimal requestRefundAmount = BigDecimalUtil.centStrToYuan(refundRequest.getAmount());
        // 能退款最大金额
        boolean passed = paidAmount.subtract(refundedAmount).subtract(requestRefundAmount).compareTo(BigDecimal.ZERO) >= 0;
        if (!passed) {
            throw new RuntimeException("退款金额超出," + "已支付金额:" + paidAmount + ",已退款金额" + refundedAmount + ",请求退款金额" + requestRefundAmount);
        }
    }

    // 退款，挂单等待审核
    private PayRefundHeader handleRefundRequest(RefundRequest refundRequest) {
        PayRefundHeader payRefundHeader = new PayRefundHeader();
        String appId = payOrderHeaderMapper.queryByBizOrderNum(refundRequest.getBizOrderNum()).getAppId();
        payRefundHeader.setAppId(appId);
        payRefundHeader.setBizOrderNum(refundRequest.getBizOrderNum());
        payRefundHeader.setBizRefundNum(refundRequest.getBizRefundNum());
        payRefundHeader.setReason(refundRequest.getRefundReason());
        payRefundHeader.setStatus(RefundHeaderStatus.REFUND_WAIT_AUDIT.getValue());
        payRefundHeader.setRequestId(refundRequest.getRequestId());
        payRefundHeader.setTotalAmount(BigDecimalUtil.centStrToYuan(refundRequest.getAmount()));
        payRefundHeader.setSourceType(refundRequest.getSourceType());
        payRefundServiceDao.getPayRefundHeaderMapper().insert(payRefundHeader);
        return payRefundHeader;
    }

    // 退款和转账
    private PayRefundHeader handleRefundOrTransRequest(RefundOrTransRequest refundOrTransRequest) {
        // The header is first inserted as a plain pending refund and then updated by id with the
        // channel fields, so one refund-or-transfer request writes the same row twice.
        PayRefundHeader payRefundHeader = handleRefundRequest(refundOrTransRequest);
        payRefundHeader.setTransChannelType(refundOrTransRequest.getPayTransType());
        // Only the two Alipay channel types store the account info as JSON; WeChat keeps just the
        // channel type, and any other type throws before the update.
        switch (PayTransChannelType.get(refundOrTransRequest.getPayTransType())) {
            case PAY_TRANS_TYPE_ALILY_TO_ALILY:
            case PAY_TRANS_TYPE_ALIPAY_TO_BANK:
                payRefundHeader.setTransAccountInfo(JSONObject.toJSONString(refundOrTransRequest.getAccountInfo()));
                break;
            case PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN:
                break;
            default:
                throw new RuntimeException("never be here");
        }
        payRefundServiceDao.getPayRefundHeaderMapper().updateById(payRefundHeader);
        return payRefundHeader;
    }

    @Override
    @AuthorizationPointCut
    public BaseResponse updateTransTargetInfo(TransTargetInfoReq transTargetInfoReq) {
        log.info("updateTransTargetInfo with req={}", transTargetInfoReq);
        try {
            // When bizOrderNum is blank the key is the prefix plus that blank value, and the body
            // takes the path addressed by bizTransNum instead.
            BaseResponse response = (BaseResponse) executeWithLock(transTargetInfoReq, PAY_LOCK_KEY_PREFIX + transTargetInfoReq.getBizOrderNum(),
                    ServiceType.SERVICE_TYPE_REFUND, () -> {
                        // 修改转账目标信息
                        if (StringUtils.isNotBlank(transTargetInfoReq.getBizOrderNum())) {
                            handleUpdateTransTargetInfo(transTargetInfoReq);
                        } else {
                            handleUpdateTransTargetInfoByBizTransNum(transTargetInfoReq);
                        }

                        BaseResponse baseResponse = BaseResponse.ok(null);
                        baseResponse.setRequestId(transTargetInfoReq.getRequestId());
                        return baseResponse;
                    });
            log.info("updateTransTargetInfo with response={}", JSON.toJSONString(response));
            return response;
        } catch (IllegalArgumentException iae) {
            log.error("updateTransTargetInfo with arguementException", iae);
            return BaseResponse.paramsError(iae.getMessage());
        } catch (Exception e) {
            log.error("updateTransTargetInfo with error", e);
            return BaseResponse.serviceError(e.getMessage());
        }
    }

    /**
     * Targets every refund header of the order not yet in REFUND_SUCCESS; if none are left,
     * Preconditions throws an IllegalArgumentException that the caller reports as a params error.
     */
    private void handleUpdateTransTargetInfo(TransTargetInfoReq transTargetInfoReq) {
        List<PayRefundHeader> payRefundHeaderList = payRefundServiceDao.getPayRefundHeaderMapper().queryByBizOrderNum(transTargetInfoReq.getBizOrderNum());
        List<PayRefundHeader> needModTransAccountList = payRefundHeaderList.stream().filter(a -> a.getStatus().intValue() !=
                RefundHeaderStatus.REFUND_SUCCESS.getValue()).collect(Collectors.toList());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(needModTransAccountList), "没有要修改的退款单");
        for (PayRefundHeader payRefundHeader : needModTransAccountList) {
            payRefundHeader.setTransChannelType(transTargetInfoReq.getPayTransType());
            switch (PayTransChannelType.get(transTargetInfoReq.getPayTransType())) {
                case PAY_TRANS_TYPE_ALILY_TO_ALILY:
                case PAY_TRANS_TYPE_ALIPAY_TO_BANK:
                    payRefundHeader.setTransAccountInfo(JSONObject.toJSONString(transTargetInfoReq.getAccountInfo()));
                    break;
                case PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN:
                    break;
                default:
                    throw new RuntimeException("never be here");
            }
            // The channel and account are saved first, then the header goes to generatePayTrans,
            // and the header that call returns replaces the local one; its convertTrans decides
            // the next step.
            payRefundServiceDao.getPayRefundHeaderMapper().updateById(payRefundHeader);
            // 生成转账流水
            payRefundHeader = payTransactionService.generatePayTrans(payRefundHeader);

            // 是转账而不是退款
            if (payRefundHeader.getConvertTrans().intValue() == ConvertTransferStatus.CHECK_AND_CONVERT.getStatus()) {
                // Only headers whose convertTrans equals CHECK_AND_CONVERT move to REFUND_ING, are
                // saved again and are published as events; the others keep their status after the
                // transfer record is generated.
                payRefundHeader.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
                payRefundServiceDao.getPayRefundHeaderMapper().updateById(payRefundHeader);
                payEventPublisher.publish(payRefundHeader);
            }
        }
    }

    /**
     * Changes a transfer's target by inserting a new PayTrans with the same bizTransNum; the
     * existing row is read but not modified.
     */
    private void handleUpdateTransTargetInfoByBizTransNum(TransTargetInfoReq transTargetInfoReq) {

        PayTrans payTrans = payTransMapper.queryByBizTransNum(transTargetInfoReq.getBizTransNum());
        if (payTrans == null) {
            // BusinessException is not an IllegalArgumentException, so updateTransTargetInfo
            // returns it through its generic handler as a service error.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "转账单不存在");
        }

        // Records whose status value is at or below that of TRANS_STATUS_SUCC are refused; only
        // records with a higher status value may get a new target.
        if (payTrans.getStatus().intValue() <= TransStatus.TRANS_STATUS_SUCC.getValue()) {
            log.info("转账单正在处理中,禁止修改账户信息. bizTransNum={}", transTargetInfoReq.getBizTransNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "转账单正在处理中,禁止修改账户信息");
        }

        PayTrans newPayTrans = buildPayTrans(transTargetInfoReq, payTrans);

        payTransMapper.insert(newPayTrans);
    }

    /**
     * Copies amount, remark and source type from the old transfer and takes channel type and
     * receiving account from the request. The new row gets a fresh transfer number for the corp's
     * app, a random request id, TRANS_STATUS_AUDIT status, no refund header link and config id 0,
     * and params holds the whole request as JSON.
     */
    private PayTrans buildPayTrans(TransTargetInfoReq request, PayTrans oldPayTrans) {
        PayTrans payTrans = new PayTrans();
        String appId = payCorpAppMapper.queryAppIdByCorpId(request.getCorpId());
        payTrans.setAppId(appId);
        payTrans.setParams(JSON.toJSONString(request));
        payTrans.setBizTransNum(request.getBizTransNum());
        payTrans.setTransNum(outNumberUtils.generateTransNumber(appId));
        payTrans.setTransAmount(oldPayTrans.getTransAmount());
        payTrans.setStatus(TransStatus.TRANS_STATUS_AUDIT.getValue());
        payTrans.setRefundHeaderId(null);
        payTrans.setRemark(oldPayTrans.getRemark());
        payTrans.setTransType(request.getPayTransType());
        payTrans.setPayeeAccountInfo("");
        payTrans.setPayeeCardNo("");
        payTrans.setRevAccountInfo(JSONObject.toJSONString(request.getAccountInfo()));
        // getAccountInfo is dereferenced directly, so a request on this path must carry account
        // info.
        payTrans.setRecvCardNo(request.getAccountInfo().getRecAccNo());
        payTrans.setTransConfigId(0L);
        payTrans.setRequestId(UUID.randomUUID().toString());
        payTrans.setSourceType(oldPayTrans.getSourceType());
        return payTrans;
    }

    /**
     * Statuses counted as still refunding in queryRefund, where their totalAmount is added;
     * REFUND_SUCCESS headers add successAmount to the refunded sum instead, and any other status
     * adds nothing.
     */
    private static Set<Integer> refundingStatus = Sets.newHashSet(RefundHeaderStatus.REFUND_ING.getValue(), RefundHeaderStatus.REFUND_PARTIAL_COMPLETE.getValue(),
            RefundHeaderStatus.REFUND_PARTIAL_ING.getValue(), RefundHeaderStatus.REFUND_INIT.getValue(), RefundHeaderStatus.REFUND_WAIT_AUDIT.getValue());

    @Override
    public BaseResponse<RefundQueryResp> queryRefund(RefundQueryReq refundQueryReq) {
        log.info("queryRefund with req={}", refundQueryReq);
        refundQueryReq.validate();
        try {

            PayOrderHeader payOrderHeader = payRefundServiceDao.getPayOrderHeaderMapper().queryByBizOrderNum(refundQueryReq.getBizOrderNum());
            Preconditions.checkArgument(Objects.nonNull(payOrderHeader), "订单不存在");
            List<String> bizRefundNums = payRefundServiceDao.queryBizRefundNumsByBizOrderNum(payOrderHeader.getBizOrderNum());
            // CollectionUtils.subtract keeps the requested numbers that are not refund numbers of
            // this order: a request of [T1, R1] with refund numbers [R1] leaves [T1], and only
            // those are looked up as transfers.
            List<String> bizTransNums = CollectionUtils.subtract(refundQueryReq.getBizTransNums(), bizRefundNums).stream().collect(Collectors.toList());

            boolean canBackRefund = false; //是否可以原路返回退款
            Long refundingAmount = 0L; // 退款中金额
            Long haveRefundAmount = 0L; //已退款金额
            Long remainAmount = 0L; //剩余可原路返回金额
            Long payAmount = BigDecimalUtil.Yuan2Fen(payOrderHeader.getPaidAmount()).longValue(); //以支付金额
            Long totalAmount = BigDecimalUtil.Yuan2Fen(payOrderHeader.getAmount()).longValue(); //订单总金额

            if (CollectionUtils.isNotEmpty(bizTransNums)) {
                List<PayTrans> payTransList = payTransMapper.queryByBizTransNums(bizTransNums);
                for (PayTrans payTrans : payTransList) {
                    // DEALING transfers add to the refunding sum and SUCC transfers to the
                    // refunded sum; other statuses are ignored, and this runs whatever the order
                    // status is.
                    if (Objects.equals(TransStatus.TRANS_STATUS_DEALING.getValue(), payTrans.getStatus())) {
                        refundingAmount += BigDecimalUtil.Yuan2Fen(payTrans.getTransAmount()).longValue();
                    } else if (Objects.equals(TransStatus.TRANS_STATUS_SUCC.getValue(), payTrans.getStatus())) {
                        haveRefundAmount += BigDecimalUtil.Yuan2Fen(payTrans.getTransAmount()).longValue();
                    }
                }
            }

            // Only orders with a status above 1 have their refund headers counted and may get
            // canBackRefund; otherwise the response carries only the transfer sums, a remainAmount
            // of 0 and canBackRefund false.
            if (payOrderHeader.getStatus() > NumberUtils.INTEGER_ONE) {
                // The window closes 12 hours before the first anniversary of completion: an order
                // completed 11 months ago qualifies, while one completed 12 months minus 6 hours
                // ago does not, because its anniversary is only 6 hours away.
                if (payOrderHeader.getCompleteDate().plusMonths(12).isAfter(LocalDateTime.now().plusHours(12))) {
                    //如果交易时间在一年内且在12小时之前，则可以原路返回
                    canBackRefund = true;
                }

                List<PayRefundHeader> payRefundHeaderList = payRefundServiceDao.getPayRefundHeaderMapper().queryByBizOrderNum(refundQueryReq.getBizOrderNum());
                if (CollectionUtils.isNotEmpty(payRefundHeaderList)) {
                    // 筛选已经退款成功或者在退款中的数据
                    for (PayRefundHeader payRefundHeader : payRefundHeaderList) {
                        if (Objects.equals(RefundHeaderStatus.REFUND_SUCCESS.getValue(), payRefundHeader.getStatus())) {
                            haveRefundAmount += BigDecimalUtil.Yuan2Fen(payRefundHeader.getSuccessAmount()).longValue();
                        } else if (refundingStatus.contains(payRefundHeader.getStatus())) {
                            refundingAmount += BigDecimalUtil.Yuan2Fen(payRefundHeader.getTotalAmount()).longValue();
                        }
                    }
                }

                if (canBackRefund) {
                    // Clamped at zero: with 10000 paid, 3000 refunded and 8000 refunding the raw
                    // value is -1000, so 0 is reported. Without canBackRefund it stays 0 even when
                    // money is left.
                    remainAmount = payAmount - haveRefundAmount - refundingAmount;
                    remainAmount = remainAmount < 0 ? 0L : remainAmount;
                }
            }

            RefundQueryResp resp = new RefundQueryResp();
            resp.setBizOrderNum(refundQueryReq.getBizOrderNum());
            resp.setRefundingAmount(refundingAmount);
            resp.setCanBackRefund(canBackRefund);
            resp.setHaveRefundAmount(haveRefundAmount);
            resp.setRemainAmount(remainAmount);
            resp.setTotalAmount(totalAmount);
            resp.setPayAmount(payAmount);
            return BaseResponse.ok(resp);
        } catch (IllegalArgumentException iae) {
            log.info("queryRefund param illegalArgument,req={},msg={}", refundQueryReq, iae.getMessage());
            return BaseResponse.paramsError(iae.getMessage());
        } catch (Exception e) {
            log.error("queryRefund with server error ", e);
            return BaseResponse.serviceError(e.getMessage());
        }
    }

    @Override
    public BaseResponse<RefundOrderResp> queryRefundOrder(RefundOrderReq req) {
        log.info("queryRefundOrder with req={}", req);
        req.validate();
        PayRefundHeader payRefundHeader = payRefundServiceDao.getPayRefundHeaderMapper().queryByBizRefundNum(req.getBizRefundNum());
        if (Objects.isNull(payRefundHeader)) {
            return BaseResponse.paramsError("退款单不存在");
        }
        // The payment order is found through the refund header's bizOrderNum and only supplies
        // orderNum to the response.
        PayOrder payOrder = payRefundServiceDao.getPayOrderMapper().queryBizOrderNum(payRefundHeader.getBizOrderNum());
        RefundOrderResp refundOrderResp = new RefundOrderResp();
        refundOrderResp.setOrderNum(payOrder.getOrderNum());
        refundOrderResp.setRefundDetails(payRefundServiceDao.querySuccessRefundDetail(payRefundHeader.getId()));
        refundOrderResp.setBizOrderNum(payRefundHeader.getBizOrderNum());
        refundOrderResp.setBizRefundNum(payRefundHeader.getBizRefundNum());
        refundOrderResp.setConvertTrans(payRefundHeader.getConvertTrans());
        refundOrderResp.setCreateTime(DateUtil.asDate(payRefundHeader.getCreateTime()));
        refundOrderResp.setUpdateTime(DateUtil.asDate(payRefundHeader.getUpdateTime()));
        refundOrderResp.setReason(payRefundHeader.getReason());
        refundOrderResp.setFinishDate(DateUtil.asDate(payRefundHeader.getFinishDate()));
        refundOrderResp.setStatus(payRefundHeader.getStatus());
        refundOrderResp.setSourceType(payRefundHeader.getSourceType());
        refundOrderResp.setSuccessAmount(payRefundHeader.getSuccessAmount().toString());
        refundOrderResp.setTotalAmount(payRefundHeader.getTotalAmount().toString());
        return BaseResponse.ok(refundOrderResp);
    }

    // 根据退款单查询退款信息
    @Override
    public RefundDetailResp queryRefundDetailByBizRefundNum(String bizRefundNum) {
        log.info("queryRefundDetailByBizRefundNum with bizRefundNum={}", bizRefundNum);
        // 根据退款单号查询退款记录
        if (StringUtils.isBlank(bizRefundNum)) {
            return null;
        }
        PayRefundHeader payRefundHeader = payRefundServiceDao.getPayRefundHeaderMapper().queryByBizRefundNum(bizRefundNum);
        if (payRefundHeader == null) {
            log.info("queryRefundDetailByBizRefundNum with bizRefundNum={} pay_refund_header_id is null", bizRefundNum);
            return null;
        }
        if (!(payRefundHeader.getStatus().intValue() == RefundHeaderStatus.REFUND_SUCCESS.getValue() ||
                payRefundHeader.getStatus().intValue() == RefundHeaderStatus.REFUND_MARK_DEAL.getValue())) {
            log.info("queryRefundDetailByBizRefundNum with bizRefundNum={} pay_refund_header_id status is not success", bizRefundNum);
            return null;
        }
        RefundDetailResp refundDetailResp = new RefundDetailResp();
        refundDetailResp.setBizRefundNum(payRefundHeader.getBizRefundNum());
        // Only the two finished statuses get past the check above, so isMarkRefund is false for
        // REFUND_SUCCESS and true for REFUND_MARK_DEAL.
        if (RefundHeaderStatus.REFUND_SUCCESS.getValue() == payRefundHeader.getStatus()) {
            refundDetailResp.setIsMarkRefund(false);
        } else {
            refundDetailResp.setIsMarkRefund(true);
        }
        // 查询 payRefund entity
        List<PayRefund> payRefunds = payRefundServiceDao.getPayRefundMapper().queryByRefundHeaderId(payRefundHeader.getId());
        // With no PayRefund rows the amount-and-merchant list is never set on the response.
        if (CollectionUtils.isNotEmpty(payRefunds)) {
            // Merchant configs for the distinct config ids are loaded in one query and mapped by
            // id, and each PayRefund, in order, yields one entry pairing its refund amount with
            // its merchant's mchId.
            Set<Long> mchConfigIds = payRefunds.stream().map(PayRefund::getMchConfigId).collect(Collectors.toSet());
            List<PayMchConfig> payMchConfigs = payMchConfigMapper.queryByIds(mchConfigIds);
            Map<Long, PayMchConfig> mchConfigMap = payMchConfigs.stream().collect(Collectors.toMap(PayMchConfig::getId, a -> a));
            List<RefundAmountAndMchDto> refundAmountAndMchDtos = payRefunds.stream().map(
                    payRefund -> {
                        RefundAmountAndMchDto refundAmountAndMchDto = new RefundAmountAndMchDto();
                        refundAmountAndMchDto.setRefundAmount(payRefund.getRefundAmount());
                        refundAmountAndMchDto.setRefundMchId(mchConfigMap.get(payRefund.getMchConfigId()).getMchId());
                        return refundAmountAndMchDto;
                    }
            ).collect(Collectors.toList());
            refundDetailResp.setRefundAmountAndMchDtos(refundAmountAndMchDtos);
        }
        return refundDetailResp;
    }
}
