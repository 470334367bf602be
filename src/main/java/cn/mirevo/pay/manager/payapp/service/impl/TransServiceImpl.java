/*
 * Lists the logged-in app's transfer records and adds operator names, refund details from the
 * trade service and batch numbers to each one. It also totals a selection and moves selected
 * records out of the audit status. queryList is the single read path, and calTransList reuses it
 * to build the working set for queryCal, submitTrans, rejectTrans and markTrans. Each of the three
 * write methods keeps only records whose status is in canTransStatusSet, updates their status by
 * request id, then inserts one PayEvent per record and hands the list to PayEventService for
 * asynchronous push. Only submitTrans checks an SMS code and creates a transfer batch with
 * relation rows.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.request.trans.BankCardAccount;
import cn.mirevo.pay.business.dto.request.trans.WXPayAccount;
import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.SourceType;
import cn.mirevo.pay.business.service.PayEventService;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.component.LoginUtilsExt;
import cn.mirevo.pay.common.component.SmsService;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.OutNumberUtils;
import cn.mirevo.pay.dao.dto.TransListQueryReq;
import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;
import cn.mirevo.pay.dao.servicedao.PayTransServiceDao;
import cn.mirevo.pay.manager.payapp.dto.ManualTransReq;
import cn.mirevo.pay.manager.payapp.dto.TransCalDto;
import cn.mirevo.pay.manager.payapp.dto.TransItemDto;
import cn.mirevo.pay.manager.payapp.dto.TransListCalReq;
import cn.mirevo.pay.manager.payapp.service.BatchTransService;
import cn.mirevo.pay.manager.payapp.service.CommonService;
import cn.mirevo.pay.manager.payapp.service.TransServcie;
import cn.mirevo.trade.dto.RefundListRespDto;
import cn.mirevo.trade.service.RefundService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-request state of its own; all request data comes from the request object and the
 * login context.
 */
@Service
public class TransServiceImpl implements TransServcie {
    private static final Logger log = LoggerFactory.getLogger(TransServiceImpl.class);

    @Autowired
    private PayTransMapper transMapper;
    @Autowired
    private LoginUtilsExt loginUtilsExt;
    @Autowired
    private PayTransServiceDao transServiceDao;
    @Autowired
    private PayBizTransBatchMapper transBatchMapper;
    @Autowired
    private OutNumberUtils outNumberUtils;
    @Autowired
    private PayEventMapper payEventMapper;
    @Autowired
    private BatchTransService batchTransService;
    @Autowired
    private PayEventService payEventService;
    @Autowired
    private CommonService commonService;
    @Autowired
    private SmsService smsService;
    /**
     * Injected only when a RefundService bean exists; queryList calls it whenever the record query
     * returns rows.
     */
    @Autowired(required = false)
    private RefundService refundService;
    /**
     * Active Spring profile name injected from configuration.
     */
    @Value("${spring.profiles.active}")
    private String profile;

    @Override
    public List<TransItemDto> queryList(TransListQueryReq req) {
        log.info("queryList with req={}", req);
        // Validation runs before appId and source type are set, so any values the caller put there
        // are overwritten with the logged-in app and the default source type.
        req.validate();
        String appId = loginUtilsExt.getAppId();
        req.setAppId(appId);
        req.setSourceType(SourceType.DEFAULT.getType());
        // 1. 查询流水主数据
        List<PayTrans> payTransList = transMapper.queryList(req);
        // An empty result returns at once, before countList runs, so the page's count and
        // current-page count keep whatever values the caller set.
        if (CollectionUtils.isEmpty(payTransList)) {
            return Lists.newArrayList();
        }

        // The total count is only queried when a page object is present; calTransList removes it
        // for modes 0 and 1.
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(transMapper.countList(req));
            req.getPageDto().setCurPageCount(payTransList.size());
        }
        // 查询操作人信息
        List<Long> operatorIds = payTransList.stream().map(a -> a.getCreateBy()).filter(a -> Objects.nonNull(a)).distinct().collect(Collectors.toList());
        // 获取操作人信息
        Map<Long, String> operatorId2Name = commonService.getNameByIds(appId, operatorIds);
        // 2. 查询中台退款单数据
        Set<String> bizRefundNums = payTransList.stream().map(a -> a.getBizTransNum()).collect(Collectors.toSet());
        // Ids and business numbers are gathered once so the refund and relation lookups are each
        // one batched call for the whole result.
        Set<Long> transIds = payTransList.stream().map(a -> a.getId()).collect(Collectors.toSet());
        List<RefundListRespDto> refundList = refundService.refundList(Sets.newHashSet(bizRefundNums));
        // Keyed by business refund number, which is matched below against each record's
        // bizTransNum; Collectors.toMap throws IllegalStateException if two entries share a key.
        Map<String, RefundListRespDto> bizRefundNum2Dto = refundList.stream().collect(Collectors.toMap(a -> a.getBizRefundNo(), a -> a));

        // 3. 查询转账单数据
        List<PayBizTransBatchRelation> relations = transServiceDao.queryByTransIds(transIds);
        // Maps each transfer id to the batch it was submitted in; a record with no relation gets
        // an empty batch number below.
        Map<Long, String> transId2BatchNum = relations.stream().collect(Collectors.toMap(a -> a.getTransId(), a -> a.getBatchNum()));
        
        List<TransItemDto> result = Lists.newArrayList();
        for (PayTrans payTrans : payTransList) {
            TransItemDto item = new TransItemDto();
            item.setBizTransNum(payTrans.getBizTransNum());
            item.setOperatorId(payTrans.getCreateBy());
            item.setOutTransNum(payTrans.getOutTransNum());
            // Operators missing from the name lookup, and records with a null creator, show an
            // empty name rather than null.
            item.setOperatorName(operatorId2Name.getOrDefault(payTrans.getCreateBy(), ""));
            item.setBatchNum(transId2BatchNum.getOrDefault(payTrans.getId(), ""));
            item.setTransId(payTrans.getId());

            // 从JSON中读取收款人信息
            readReceiveFromJson(payTrans, item);
            // 备注信息
            item.setRemark(payTrans.getRemark());
            // 转账状态
            item.setStatus(payTrans.getStatus());
            item.setTransNum(payTrans.getTransNum());
            item.setTransType(payTrans.getTransType());
            // Channel and status descriptions come from enum lookups on the stored codes.
            item.setTransTypeDesc(PayTransChannelType.get(payTrans.getTransType()).getDesc());
            item.setTransAmount(payTrans.getTransAmount());
            item.setRequestId(payTrans.getRequestId());
            item.setAppId(payTrans.getAppId());
            item.setStatusDesc(TransStatus.get(payTrans.getStatus()).getDesc());
            // 成功时间
            item.setSuccessTime(DateUtil.asDate(payTrans.getPaymentTime()));
            // 第三方支付渠道返回的信息
            item.setThirdPartMsg(payTrans.getThirdPartMsg());
            item.setThirdPartStatus(payTrans.getThirdPartStatus());
            item.setCreateTime(DateUtil.asDate(payTrans.getCreateTime()));
            // Refund fields are filled only when the trade service returned a refund whose number
            // equals this record's bizTransNum; otherwise they stay unset.
            RefundListRespDto dto = bizRefundNum2Dto.get(item.getBizTransNum());
            if (Objects.nonNull(dto)) {
                item.setStudentName(dto.getStudentName());
                item.setStudentPhone(dto.getStudentMobile());
                item.setStudentOrderNum(dto.getOrderNo());
                item.setRefundType(dto.getRefundTypeDesc());
                item.setRefundMethod(dto.getRefundWayDesc());
                item.setAccountBelongName(dto.getAccountName());
                item.setRefundOperatorName(dto.getRefundOperator());
                item.setRefundOperateTime(dto.getRefundOperateTime());
                item.setOrderType(dto.getOrderType());
                item.setOrderTypeDesc(dto.getOrderTypeDesc());
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Parses the receiver JSON stored on the record into the account class for its channel and
     * copies account number, name and phone to the item. Alipay channels set the phone to an empty
     * string, and WeChat sets both name and phone to empty strings.
     */
    private void readReceiveFromJson(PayTrans payTrans, TransItemDto item) {
        String params = payTrans.getRevAccountInfo();
        PayTransChannelType channelType = PayTransChannelType.get(payTrans.getTransType());
        switch (channelType) {
            case PAY_TRANS_TYPE_ALILY_TO_ALILY:
            case PAY_TRANS_TYPE_ALIPAY_TO_BANK:
                // fastjson returns null for null or empty text, so a default account object is
                // used and the receive fields come out null instead of failing.
                AliPayAccount aliPayAccount = JSON.parseObject(params, AliPayAccount.class);
                if (aliPayAccount == null) {
                    aliPayAccount = new AliPayAccount();
                }
                item.setReceiveAccount(aliPayAccount.getRecAccNo());
                item.setReceiveName(aliPayAccount.getName());
                item.setReceivePhoneNum("");
                break;
            case PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN:
                WXPayAccount wxPayAccount = JSON.parseObject(params, WXPayAccount.class);
                if (wxPayAccount == null) {
                    wxPayAccount = new WXPayAccount();
                }
                item.setReceiveAccount(wxPayAccount.getRecAccNo());
                item.setReceiveName("");
                item.setReceivePhoneNum("");
                break;
            case PAY_TRANS_TYPE_BANK_TO_BANK:
                BankCardAccount bankCardAccount = JSON.parseObject(params, BankCardAccount.class);
                if (bankCardAccount == null) {
                    bankCardAccount = new BankCardAccount();
                }
                item.setReceiveAccount(bankCardAccount.getRecAccNo());
                item.setReceiveName(bankCardAccount.getRecUserName());
                item.setReceivePhoneNum(bankCardAccount.getCustomerPhone());
                break;
            // Other channels leave all receive fields unset.
            default:
                break;
        }
    }

    /**
     * Sums transAmount over the selection from calTransList and counts its rows. For example,
     * amounts 10.00, 5.50 and 0.50 give a total of 16.00 and a count of 3, and an empty selection
     * gives 0 and 0.
     */
    @Override
    public TransCalDto queryCal(TransListCalReq req) {
        log.info("queryCal with req={}", req);
        req.validate();
        List<TransItemDto> calTransList = calTransList(req);
        TransCalDto result = new TransCalDto();
        
        BigDecimal totalAmount = new BigDecimal(0);
        Integer count = 0;
        for (TransItemDto itemDto : calTransList) {
            totalAmount = totalAmount.add(itemDto.getTransAmount());
            count ++;
        }
        result.setTotalAmount(totalAmount);
        result.setCount(count);
        return result;
    }

    /**
     * Builds the working set from the embedded list query according to selectMode.
     */
    private List<TransItemDto> calTransList(TransListCalReq req) {
        List<TransItemDto> transList = Lists.newArrayList();
        switch (req.getSelectMode()) {
            // Modes 0 and 1 drop the page object, so queryList runs without a page and skips the
            // count query.
            case 0:
            case 1:
                req.getQuery().setPageDto(null);
                transList.addAll(queryList(req.getQuery()));
                break;
            // Mode 2 keeps the caller's page object and passes it to queryList unchanged.
            case 2:
                transList.addAll(queryList(req.getQuery()));
                break;
            // Any other mode yields an empty list, which the write methods then reject as having
            // no valid records.
            default:
                break;
        }
        return transList;
    }

    // 可以执行转账/拒绝/标记操作的流水状态
    private static final Set<Integer> canTransStatusSet = Sets.newHashSet(
            TransStatus.TRANS_STATUS_AUDIT.getValue()
    );
    /**
     * Runs in one transaction that rolls back on any exception. A failed SMS check, an empty
     * selection or a failing insert therefore leaves no batch, relation, status change or event
     * behind.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitTrans(ManualTransReq req) {
        log.info("submitTrans with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String appId = loginUtilsExt.getAppId();
        // This operator id is both the SMS lookup key and the creator stamped on the batch, the
        // relations and the status update.
        Long operatorId = currentUserInfo.getId();
        // 校验短信验证码
        checkVerifyCode(req.getSmsVerify(), operatorId);

        // Selection uses the same modes as queryCal; the filter below then keeps only rows whose
        // status is in canTransStatusSet.
        List<TransItemDto> calTransList = calTransList(req);
        // 1. 判断流水状态, 如果不是审核中状态, 直接跳过
        List<TransItemDto> transListItems = calTransList.stream().filter(a -> canTransStatusSet.contains(a.getStatus())).collect(Collectors.toList());
        // Guava throws IllegalArgumentException with this message when nothing is left after
        // filtering.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(transListItems), "没有有效的转账单");
        // 2. 计算转账总金额, 生成转账批次号
        BigDecimal totalAmount = new BigDecimal("0.0");
        if (CollectionUtils.isNotEmpty(transListItems)) {
            for (TransItemDto item : transListItems) {
                if (!canTransStatusSet.contains(item.getStatus())) {
                    continue;
                }
                totalAmount = totalAmount.add(item.getTransAmount());
            }
        }
        // 生成转账批次号
        String batchNum = outNumberUtils.generateTransBatchNum();
        // 3. 创建转账批次
        PayBizTransBatch payTransBatch = buildPayTransBatch(req, currentUserInfo, totalAmount, batchNum, appId);
        // The batch is written first, then one relation per selected record pointing at the same
        // batchNum.
        transBatchMapper.insert(payTransBatch);
        // 4. 建立转账流水和转账单之间的关联关系
        List<PayBizTransBatchRelation> relations = buildTransBatchRelation(currentUserInfo, transListItems, batchNum);
        batchTransService.batchInsertRelation(relations);
        // 5. 转账流水状态更改为生成转账状态
        List<String> requestIds = transListItems.stream().map(a -> a.getRequestId()).collect(Collectors.toList());
        // Records are updated by request id to the draft status, and each event's
        // refundOrderStatus carries the same value.
        Integer status = TransStatus.TRANS_STATUS_DRAFT.getValue();
        transMapper.updateStatusByRequestIds(requestIds, status, currentUserInfo.getId());
        // 6. 更新事件
        List<PayEvent> payEvents = Lists.newArrayList();
        for (TransItemDto transItemDto : transListItems) {
            // One event per record, with the business number and app id taken from the record
            // rather than from the login context.
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.TransAuditPass.getType());
            payEvent.setBizTransNum(transItemDto.getBizTransNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(status);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            // A random UUID with its dashes removed gives a 32-character hex unique id for each
            // event.
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(transItemDto.getAppId());
            payEvents.add(payEvent);
        }
        // Events are inserted in WAITING status before the list is handed to the async push,
        // inside the same transaction.
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

    /**
     * A blank stored code fails with a "code not sent" message before the comparison.
     * Objects.equals then makes a null submitted code fail as incorrect rather than throw.
     */
    private void checkVerifyCode(String smsVerifyCode, Long operatorId) {
        String verifyCode = smsService.getVerifyCodeByUserId(operatorId);
        Preconditions.checkArgument(StringUtils.isNotBlank(verifyCode), "未发送验证码");
        Preconditions.checkArgument(Objects.equals(smsVerifyCode, verifyCode), "验证码不正确");
    }

    /**
     * Creates one relation per selected record, linking its transfer id and business number to the
     * batch and stamping creator and time.
     */
    private List<PayBizTransBatchRelation> buildTransBatchRelation(CurrentUserInfo currentUserInfo, List<TransItemDto> transListItems, String batchNum) {
        List<PayBizTransBatchRelation> list = Lists.newArrayList();
        for (TransItemDto transListItem : transListItems) {
            PayBizTransBatchRelation relation = new PayBizTransBatchRelation();
            relation.setBizTransNum(transListItem.getBizTransNum());
            relation.setBatchNum(batchNum);
            relation.setCreateBy(currentUserInfo.getId());
            relation.setCreateTime(LocalDateTime.now());
            relation.setTransId(transListItem.getTransId());
            list.add(relation);
        }
        return list;
    }

    /**
     * A new batch starts in INIT status with a success amount of 0.0 and the precomputed total;
     * the remark comes from the request.
     */
    private PayBizTransBatch buildPayTransBatch(ManualTransReq req, CurrentUserInfo currentUserInfo, BigDecimal totalAmount, String batchNum, String appId) {
        PayBizTransBatch item = new PayBizTransBatch();
        item.setAppId(appId);
        item.setStatus(RefundBatchStatus.INIT.getStatus());
        item.setBatchNum(batchNum);
        item.setRemark(req.getRemark());
        item.setCreateBy(currentUserInfo.getId());
        item.setCreateTime(LocalDateTime.now());
        item.setSuccessTransAmount(new BigDecimal("0.0"));
        item.setTotalTransAmount(totalAmount);
        return item;
    }

    /**
     * Uses the same selection and filter as submitTrans, but validates with rejectValidate and has
     * no SMS check or batch. Records go to the reject status, and each gets a TransAuditReject
     * event carrying the request remark.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void rejectTrans(ManualTransReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("rejectTrans with req={}, operatorId={}", req, currentUserInfo.getId());
        req.rejectValidate();
        List<TransItemDto> calTransList = calTransList(req);
        List<TransItemDto> transListItems = calTransList.stream().filter(a -> canTransStatusSet.contains(a.getStatus())).collect(Collectors.toList());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(transListItems), "没有有效的转账单");
        List<String> requestIds = transListItems.stream().map(a -> a.getRequestId()).collect(Collectors.toList());
        // 1. 流水状态更改为 拒绝转账
        Integer status = TransStatus.TRANS_REJECT.getValue();
        // Only the filtered request ids are updated, so selected records outside canTransStatusSet
        // keep their status.
        transMapper.updateStatusByRequestIds(requestIds, status, currentUserInfo.getId());
        // 2. 更新事件
        List<PayEvent> payEvents = Lists.newArrayList();
        for (TransItemDto transItemDto : transListItems) {
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.TransAuditReject.getType());
            payEvent.setBizTransNum(transItemDto.getBizTransNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(status);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(transItemDto.getAppId());
            payEvents.add(payEvent);
        }
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

    /**
     * Mirrors rejectTrans, except that records are set to the mark status and events use
     * TransMarkDeal.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void markTrans(ManualTransReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("markTrans with req={}, operatorId={}", req, currentUserInfo.getId());
        req.rejectValidate();
        List<TransItemDto> calTransList = calTransList(req);
        List<TransItemDto> transListItems = calTransList.stream().filter(a -> canTransStatusSet.contains(a.getStatus())).collect(Collectors.toList());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(transListItems), "没有有效的转账单");
        List<String> requestIds = transListItems.stream().map(a -> a.getRequestId()).collect(Collectors.toList());
        // 1. 流水状态更改为 处理结果标记
        Integer status = TransStatus.TRANS_MARK.getValue();
        transMapper.updateStatusByRequestIds(requestIds, status, currentUserInfo.getId());
        // 2. 更新事件
        List<PayEvent> payEvents = Lists.newArrayList();
        for (TransItemDto transItemDto : transListItems) {
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.TransMarkDeal.getType());
            payEvent.setBizTransNum(transItemDto.getBizTransNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(status);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(transItemDto.getAppId());
            payEvents.add(payEvent);
        }
        // As in the other write methods, events are stored before the async push within the same
        // transaction.
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

}
