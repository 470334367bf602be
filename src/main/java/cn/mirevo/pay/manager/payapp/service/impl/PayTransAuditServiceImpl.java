/*
 * Backs the back-office audit workflow for outbound transfer records: listing and totalling
 * pending transfers, approving them into a new batch, rejecting or marking them, and browsing
 * batches and their members. Each action on transfers first resolves its target rows through
 * calTransList, which reuses queryList, so the list, the total and the action all apply the same
 * filters. Only rows still in audit status are acted on. Approval checks an SMS code, writes a
 * batch row plus one relation per transfer, moves the transfers to draft, then stores and
 * asynchronously pushes one event per transfer. Reject and mark only change status and emit
 * events. Batch views join relation rows, per-batch statistics and operator names.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.business.dto.request.audit.trans.ManualTransReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemDto;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemQuery;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemQueryResp;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQuery;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQueryResp;
import cn.mirevo.pay.business.dto.request.audit.trans.TransCalDto;
import cn.mirevo.pay.business.dto.request.audit.trans.TransItemDto;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListCalReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListQueryReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListQueryResp;
import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.request.trans.BankCardAccount;
import cn.mirevo.pay.business.dto.request.trans.WXPayAccount;
import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.SourceType;
import cn.mirevo.pay.business.service.PayEventService;
import cn.mirevo.pay.business.service.PayTransAuditService;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.component.SmsService;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.OutNumberUtils;
import cn.mirevo.pay.dao.dto.PayTransBatchStatistics;
import cn.mirevo.pay.dao.entity.PayBizTransBatch;
import cn.mirevo.pay.dao.entity.PayBizTransBatchRelation;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;
import cn.mirevo.pay.dao.servicedao.PayTransServiceDao;
import cn.mirevo.pay.manager.payapp.service.BatchTransService;
import cn.mirevo.pay.manager.payapp.service.CommonService;
import cn.mirevo.pay.manager.payapp.service.PayCorpAppService;
import cn.mirevo.pay.manager.payapp.service.TransServcie;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered under the name payTransAuditService; the fields below are all injected
 * and hold no per-request state, so one instance serves concurrent callers.
 */
@Slf4j
@Service("payTransAuditService")
public class PayTransAuditServiceImpl implements PayTransAuditService {
    @Autowired
    private PayTransMapper transMapper;
    @Autowired
    private PayCorpAppService payCorpAppService;
    @Autowired
    private PayTransServiceDao transServiceDao;
    @Autowired
    private PayEventMapper payEventMapper;
    @Autowired
    private PayEventService payEventService;
    @Autowired
    private OutNumberUtils outNumberUtils;
    @Autowired
    private SmsService smsService;
    @Value("${spring.profiles.active}")
    private String profile;
    @Autowired
    private PayBizTransBatchMapper bizTransBatchMapper;
    @Autowired
    private PayBizTransBatchRelationMapper bizTransBatchRelationMapper;
    @Autowired
    private BatchTransService batchTransService;
    @Autowired
    private CommonService commonService;
    @Autowired
    private TransServcie transService;

    /**
     * Pages transfer records for the audit screen and converts each row into a TransItemDto
     * carrying its batch number, decoded receiver details and status and channel descriptions.
     */
    @Override
    public TransListQueryResp queryList(TransListQueryReq req) {
        log.info("queryList with req={}", req);
        req.validate();

        // App ids scope the query. A non-empty exclude list takes precedence and corpId is then
        // ignored; otherwise the apps of the single corp are used, which gives an empty set when
        // the corp has none.
        Set<String> appIds;
        if (CollectionUtils.isNotEmpty(req.getExcludeCorpIds())) {
            appIds = payCorpAppService.queryAppIdsByExcludeCorpIds(req.getExcludeCorpIds());
        } else {
            appIds = queryAppIds(req.getCorpId());
        }

        cn.mirevo.pay.dao.dto.TransListQueryReq queryReq = new cn.mirevo.pay.dao.dto.TransListQueryReq();
        queryReq.setAppIds(appIds);
        queryReq.setReceiveQuery(req.getReceiveQuery());
        queryReq.setBizTransQuery(req.getBizTransQuery());
        queryReq.setTransQuery(req.getTransQuery());
        queryReq.setEndTime(req.getEndTime());
        queryReq.setStartTime(req.getStartTime());
        // The source type is fixed, so records from other sources never appear here, whatever the
        // request asks for.
        queryReq.setSourceType(SourceType.SCRM_ORDER_CENTER.getType());
        queryReq.setPageDto(req.getPageDto());
        queryReq.setSelectedRequestId(req.getSelectedRequestId());
        queryReq.setStatusList(req.getStatusList());
        queryReq.setTransChannelType(req.getTransChannelType());
        queryReq.setBizTransNums(req.getBizTransNums());

        List<PayTrans> payTransList = transMapper.queryList(queryReq);
        TransListQueryResp resp = new TransListQueryResp();
        resp.setList(Lists.newArrayList());
        // The response reuses the request's PageDto object, so the counts written below also show
        // up on the caller's request object.
        resp.setPageDto(req.getPageDto());
        // On an empty page the method returns before the count query, so count and curPageCount
        // keep whatever values the request brought in.
        if (CollectionUtils.isEmpty(payTransList)) {
            return resp;
        }

        // A null PageDto is the unpaged mode used by calTransList; the total count query is
        // skipped because the list already holds every match.
        if (queryReq.getPageDto() != null) {
            resp.getPageDto().setCount(transMapper.countList(queryReq));
            resp.getPageDto().setCurPageCount(payTransList.size());
        }

        Set<Long> transIds = payTransList.stream()
                .map(a -> a.getId())
                .collect(Collectors.toSet());
        List<PayBizTransBatchRelation> relations = transServiceDao.queryByTransIds(transIds);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each transfer id
        // must appear in at most one batch relation.
        Map<Long, String> transId2BatchNum = relations.stream()
                .collect(Collectors.toMap(a -> a.getTransId(), a -> a.getBatchNum()));

        List<TransItemDto> result = Lists.newArrayList();
        for (PayTrans payTrans : payTransList) {
            TransItemDto item = new TransItemDto();
            item.setBizTransNum(payTrans.getBizTransNum());
            item.setOperatorId(payTrans.getCreateBy());
            item.setOutTransNum(payTrans.getOutTransNum());
            // Transfers not yet approved have no relation row, so they show an empty batch number
            // instead of null.
            item.setBatchNum(transId2BatchNum.getOrDefault(payTrans.getId(), ""));
            item.setTransId(payTrans.getId());
            readReceiveFromJson(payTrans, item);
            item.setRemark(payTrans.getRemark());
            item.setStatus(payTrans.getStatus());
            item.setTransNum(payTrans.getTransNum());
            item.setTransType(payTrans.getTransType());
            // Type and status descriptions come from enum lookups keyed by the stored codes, so
            // each stored code has to map to a known constant here.
            item.setTransTypeDesc(PayTransChannelType.get(payTrans.getTransType())
                    .getDesc());
            item.setTransAmount(payTrans.getTransAmount());
            item.setRequestId(payTrans.getRequestId());
            item.setAppId(payTrans.getAppId());
            item.setStatusDesc(TransStatus.get(payTrans.getStatus())
                    .getDesc());
            item.setSuccessTime(DateUtil.asDate(payTrans.getPaymentTime()));
            item.setThirdPartMsg(payTrans.getThirdPartMsg());
            item.setThirdPartStatus(payTrans.getThirdPartStatus());
            item.setCreateTime(DateUtil.asDate(payTrans.getCreateTime()));

            result.add(item);
        }

        resp.setList(result);
        return resp;
    }

    /**
     * Decodes the receiver JSON according to the channel type, because each channel stores a
     * different account shape; only the bank channel provides a receiver name and phone together.
     */
    private void readReceiveFromJson(PayTrans payTrans, TransItemDto item) {
        String params = payTrans.getRevAccountInfo();
        switch (PayTransChannelType.get(payTrans.getTransType())) {
            case PAY_TRANS_TYPE_ALILY_TO_ALILY :
            case PAY_TRANS_TYPE_ALIPAY_TO_BANK :
                AliPayAccount aliPayAccount = JSON.parseObject(params, AliPayAccount.class);
                // When parsing yields null, an empty account object is used instead, so the
                // getters below run without a null check and the receive fields take that object's
                // default values.
                if (aliPayAccount == null) {
                    aliPayAccount = new AliPayAccount();
                }
                item.setReceiveAccount(aliPayAccount.getRecAccNo());
                item.setReceiveName(aliPayAccount.getName());
                item.setReceivePhoneNum("");
                break;
            case PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN :
                WXPayAccount wxPayAccount = JSON.parseObject(params, WXPayAccount.class);
                if (wxPayAccount == null) {
                    wxPayAccount = new WXPayAccount();
                }
                item.setReceiveAccount(wxPayAccount.getRecAccNo());
                // This channel stores no receiver name or phone, so both are set to empty strings
                // to keep the fields non-null.
                item.setReceiveName("");
                item.setReceivePhoneNum("");
                break;
            case PAY_TRANS_TYPE_BANK_TO_BANK :
                BankCardAccount bankCardAccount = JSON.parseObject(params, BankCardAccount.class);
                if (bankCardAccount == null) {
                    bankCardAccount = new BankCardAccount();
                }
                item.setReceiveAccount(bankCardAccount.getRecAccNo());
                item.setReceiveName(bankCardAccount.getRecUserName());
                item.setReceivePhoneNum(bankCardAccount.getCustomerPhone());
                break;
            // Any other channel type leaves the receive fields unset on the item.
            default:
                break;
        }
    }

    /**
     * Resolves a corp to the set of its app ids; a corp with no apps gives a new empty set rather
     * than null.
     */
    private Set<String> queryAppIds(String corpId) {
        List<PayCorpApp> payCorpApps = payCorpAppService.queryByCorpId(corpId);
        if (CollectionUtils.isEmpty(payCorpApps)) {
            return Sets.newHashSet();
        }
        return payCorpApps.stream()
                .map(a -> a.getAppId())
                .collect(Collectors.toSet());
    }

    /**
     * Totals the rows the selection mode picks. For example, rows of 10.50 and 3.00 give
     * totalAmount 13.50 and count 2; an empty selection gives zero and zero.
     */
    @Override
    public TransCalDto queryCal(TransListCalReq req) {
        log.info("queryCal with req={}", req);
        req.validate();

        List<TransItemDto> calTransList = calTransList(req);
        TransCalDto result = new TransCalDto();
        BigDecimal totalAmount = BigDecimal.ZERO;
        Integer count = 0;
        for (TransItemDto itemDto : calTransList) {
            totalAmount = totalAmount.add(itemDto.getTransAmount());
            count++;
        }
        result.setTotalAmount(totalAmount);
        result.setCount(count);
        return result;
    }

    /**
     * Resolves the selection mode into concrete rows. Modes 0 and 1 drop paging so every matching
     * row is returned, mode 2 keeps the caller's current page, and any other mode returns an empty
     * list.
     */
    private List<TransItemDto> calTransList(TransListCalReq req) {
        List<TransItemDto> transList = Lists.newArrayList();
        switch (req.getSelectMode()) {
            case 0:
            case 1 :
                // This clears the page on the request's own query object, so a caller that reuses
                // the request afterwards sees it unpaged.
                req.getQuery().setPageDto(null);
                transList.addAll(queryList(req.getQuery()).getList());
                break;
            case 2 :
                transList.addAll(queryList(req.getQuery()).getList());
                break;
            default:
                break;
        }
        return transList;
    }

    /**
     * Only rows in audit status qualify for approve, reject or mark; rows in any other status are
     * filtered out before any write.
     */
    private static final Set<Integer> canTransStatusSet = Sets.newHashSet(TransStatus.TRANS_STATUS_AUDIT.getValue());

    /**
     * Approves the selected audit-status transfers as one new batch. The order matters: the SMS
     * check runs before any read or write, and the batch and relation rows are written before the
     * status change and the events.
     */
    @Override
    public void submitTrans(ManualTransReq req) {
        log.info("submitTrans with req={}", req);
        req.validate();

        Long operatorId = req.getOperatorId();
        // Throws IllegalArgumentException before anything is touched when no code has been sent or
        // the submitted code differs.
        checkVerifyCode(req.getSmsVerify(), operatorId);

        String corpId = req.getQuery().getCorpId();

        List<TransItemDto> calTransList = calTransList(req);
        List<TransItemDto> transListItems = calTransList.stream()
                .filter(a -> canTransStatusSet.contains(a.getStatus()))
                .collect(Collectors.toList());
        // Throws IllegalArgumentException when nothing in the selection is still in audit status,
        // so an empty batch is never created.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(transListItems), "没有有效的转账单");

        // The batch total sums only the filtered rows; for example, eligible amounts of 100.00 and
        // 50.00 give 150.00 while rows in other statuses add nothing.
        BigDecimal totalAmount = new BigDecimal("0.0");
        if (CollectionUtils.isNotEmpty(transListItems)) {
            for (TransItemDto item : transListItems) {
                if (!canTransStatusSet.contains(item.getStatus())) {
                    continue;
                }
                totalAmount = totalAmount.add(item.getTransAmount());
            }
        }

        String batchNum = outNumberUtils.generateTransBatchNum();

        PayBizTransBatch item = buildPayTransBatch(req, operatorId, totalAmount, batchNum, corpId);
        // The batch row is stored before the relations so that the generated batch number exists
        // when the relations refer to it.
        bizTransBatchMapper.insert(item);

        List<PayBizTransBatchRelation> list = buildTransBatchRelation(operatorId, transListItems, batchNum);
        batchTransService.batchInsertRelation(list);

        List<String> requestIds = transListItems.stream()
                .map(a -> a.getRequestId())
                .collect(Collectors.toList());
        // Approved transfers move from audit to draft status, which takes them out of
        // canTransStatusSet, so a second submit skips them.
        Integer status = TransStatus.TRANS_STATUS_DRAFT.getValue();
        transMapper.updateStatusByRequestIds(requestIds, status, operatorId);

        // One event per transfer; refundOrderStatus carries the new transfer status and the
        // message carries the audit remark as JSON.
        List<PayEvent> payEvents = Lists.newArrayList();
        for (TransItemDto transItemDto : transListItems) {
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.TransAuditPass.getType());
            payEvent.setBizTransNum(transItemDto.getBizTransNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(status);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            // A random UUID with hyphens stripped gives a 32-character hex unique id for each
            // event.
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));

            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(transItemDto.getAppId());
            payEvents.add(payEvent);
        }
        // Events are persisted first and then pushed asynchronously, so a stored copy exists with
        // WAITING status apart from the push.
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

    /**
     * Builds one relation row per approved transfer, all sharing the new batch number and the
     * operator as creator.
     */
    private List<PayBizTransBatchRelation> buildTransBatchRelation(Long operatorId, List<TransItemDto> transListItems, String batchNum) {
        List<PayBizTransBatchRelation> list = Lists.newArrayList();
        for (TransItemDto transListItem : transListItems) {
            PayBizTransBatchRelation relation = new PayBizTransBatchRelation();
            relation.setBizTransNum(transListItem.getBizTransNum());
            relation.setBatchNum(batchNum);
            relation.setCreateBy(operatorId);
            relation.setCreateTime(LocalDateTime.now());
            relation.setTransId(transListItem.getTransId());
            list.add(relation);
        }
        return list;
    }

    /**
     * New batches start in INIT status with a zero success amount, and the total is the sum of the
     * eligible rows computed by the caller.
     */
    private PayBizTransBatch buildPayTransBatch(ManualTransReq req, Long operatorId,
                                                BigDecimal totalAmount, String batchNum,
                                                String corpId) {
        PayBizTransBatch item = new PayBizTransBatch();
        item.setCorpId(corpId);
        item.setStatus(RefundBatchStatus.INIT.getStatus());
        item.setSourceType(SourceType.SCRM_ORDER_CENTER.getType());
        item.setBatchNum(batchNum);
        item.setRemark(req.getRemark());
        item.setCreateBy(operatorId);
        item.setCreateTime(LocalDateTime.now());
        item.setSuccessTransAmount(new BigDecimal("0.0"));
        item.setTotalTransAmount(totalAmount);
        return item;
    }

    /**
     * Rejects the selected audit-status transfers. It uses rejectValidate and has no SMS check,
     * and it creates no batch or relation rows; it only sets the reject status and emits
     * TransAuditReject events.
     */
    @Override
    public void rejectTrans(ManualTransReq req) {
        log.info("rejectTrans with req={}", req);
        req.rejectValidate();

        Long operatorId = req.getOperatorId();
        List<TransItemDto> calTransList = calTransList(req);
        List<TransItemDto> transListItems = calTransList.stream()
                .filter(a -> canTransStatusSet.contains(a.getStatus()))
                .collect(Collectors.toList());
        // Throws IllegalArgumentException when no selected row is still in audit status, before
        // any status update.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(transListItems), "没有有效的转账单");

        List<String> requestIds = transListItems.stream()
                .map(a -> a.getRequestId())
                .collect(Collectors.toList());
        Integer status = TransStatus.TRANS_REJECT.getValue();
        // The update is keyed by request id, so the order of rows in the list does not matter.
        transMapper.updateStatusByRequestIds(requestIds, status, operatorId);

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
     * Marks the selected audit-status transfers for separate handling. The flow matches
     * rejectTrans, using the mark status and TransMarkDeal events.
     */
    @Override
    public void markTrans(ManualTransReq req) {
        log.info("markTrans with req={}", req);
        req.rejectValidate();

        Long operatorId = req.getOperatorId();
        List<TransItemDto> calTransList = calTransList(req);
        List<TransItemDto> transListItems = calTransList.stream()
                .filter(a -> canTransStatusSet.contains(a.getStatus()))
                .collect(Collectors.toList());
        // Throws IllegalArgumentException when no selected row is still in audit status.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(transListItems), "没有有效的转账单");

        List<String> requestIds = transListItems.stream()
                .map(a -> a.getRequestId())
                .collect(Collectors.toList());
        Integer status = TransStatus.TRANS_MARK.getValue();
        transMapper.updateStatusByRequestIds(requestIds, status, operatorId);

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

        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);

    }

    /**
     * Compares the submitted code with the one stored for the operator. A blank stored code fails
     * as not sent, and a null or different submitted code fails as incorrect.
     */
    private void checkVerifyCode(String smsVerifyCode, Long operatorId) {
        String verifyCode = smsService.getVerifyCodeByUserId(operatorId);
        Preconditions.checkArgument(StringUtils.isNotBlank(verifyCode), "未发送验证码");
        Preconditions.checkArgument(Objects.equals(smsVerifyCode, verifyCode), "验证码不正确");
    }

    /**
     * Pages approved batches and enriches each with per-batch success and fail statistics and the
     * creator's display name.
     */
    @Override
    public TransBatchListQueryResp queryTransBatchList(TransBatchListQuery req) {
        log.info("queryTransBatchList with req={}", req);
        req.validate();

        cn.mirevo.pay.dao.dto.TransBatchListQuery transBatchListQuery = new cn.mirevo.pay.dao.dto.TransBatchListQuery();
        transBatchListQuery.setCorpId(req.getCorpId());
        transBatchListQuery.setSourceType(SourceType.SCRM_ORDER_CENTER.getType());
        transBatchListQuery.setBatchNumQuery(req.getBatchNumQuery());
        transBatchListQuery.setTransNumQuery(req.getTransNumQuery());
        transBatchListQuery.setPageDto(req.getPageDto());
        transBatchListQuery.setStartTime(req.getStartTime());
        transBatchListQuery.setEndTime(req.getEndTime());
        transBatchListQuery.setExcludeCorpIds(req.getExcludeCorpIds());

        List<PayBizTransBatch> payBizTransBatchList = bizTransBatchMapper.queryList(transBatchListQuery);
        TransBatchListQueryResp resp = new TransBatchListQueryResp();
        // The response starts with a fresh PageDto, so an empty result returns that fresh object
        // rather than the request's paging.
        resp.setPageDto(new PageDto());
        resp.setList(Lists.newArrayList());
        if (CollectionUtils.isEmpty(payBizTransBatchList)) {
            return resp;
        }

        // Counts are written onto the request's PageDto, which is attached to the response at the
        // end.
        if (req.getPageDto() != null) {
            req.getPageDto().setCount(bizTransBatchMapper.countList(transBatchListQuery));
            req.getPageDto().setCurPageCount(payBizTransBatchList.size());
        }

        List<String> batchNums = payBizTransBatchList.stream()
                .map(a -> a.getBatchNum())
                .collect(Collectors.toList());
        List<PayTransBatchStatistics> list = bizTransBatchMapper.statistics(batchNums);

        // Null creators are dropped and duplicates removed, so each operator name is looked up
        // once.
        List<Long> operatorIds = payBizTransBatchList.stream()
                .map(a -> a.getCreateBy())
                .filter(a -> Objects.nonNull(a))
                .distinct()
                .collect(Collectors.toList());
        Map<Long, String> operatorId2Name = commonService.getNameByIds(null, operatorIds);

        // Statistics are indexed by batch number; toMap throws if the statistics query returns two
        // rows for the same batch.
        Map<String, PayTransBatchStatistics> batchNum2Dto =
                list.stream().collect(Collectors.toMap(a -> a.getBatchNum(), a -> a));

        List<TransBatchItemDto> result = Lists.newArrayList();
        for (PayBizTransBatch payBizTransBatch : payBizTransBatchList) {
            PayTransBatchStatistics statistics = batchNum2Dto.get(payBizTransBatch.getBatchNum());
            TransBatchItemDto item = new TransBatchItemDto();
            item.setBatchNum(payBizTransBatch.getBatchNum());
            item.setCreateTime(DateUtil.asDate(payBizTransBatch.getCreateTime()));
            // A batch without a statistics row keeps its count and amount fields unset instead of
            // zero.
            if (null != statistics) {
                item.setFailAmount(statistics.getFailAmount());
                item.setFailCount(statistics.getFailCount());
                item.setSuccessAmount(statistics.getSuccessAmount());
                item.setSuccessCount(statistics.getSuccessCount());
                item.setTransCount(statistics.getCount());
            }
            item.setOperatorName(operatorId2Name.getOrDefault(payBizTransBatch.getCreateBy(), ""));
            item.setRemark(payBizTransBatch.getRemark());
            item.setStatus(payBizTransBatch.getStatus());
            // The status description comes from RefundBatchStatus, the same enum used when the
            // batch is created.
            item.setStatusDesc(RefundBatchStatus.getByStatus(payBizTransBatch.getStatus()).getDesc());
            item.setTransAmount(payBizTransBatch.getTotalTransAmount());

            result.add(item);
        }

        resp.setPageDto(req.getPageDto());
        resp.setList(result);
        return resp;
    }

    /**
     * Lists the transfers of one batch in two steps: a paged read of request ids from the relation
     * table, then a full read of those transfers through queryList.
     */
    @Override
    public TransBatchItemQueryResp queryTransBatchItems(TransBatchItemQuery req) {
        log.info("queryTransBatchItems with req={}", req);
        req.validate();

        cn.mirevo.pay.dao.dto.TransBatchItemQuery transBatchItemQuery =
                new cn.mirevo.pay.dao.dto.TransBatchItemQuery();
        transBatchItemQuery.setCorpId(req.getCorpId());
        transBatchItemQuery.setTransBatchNum(req.getTransBatchNum());
        transBatchItemQuery.setPageDto(req.getPageDto());
        transBatchItemQuery.setTransStatusList(req.getTransStatusList());

        // Paging and status filtering happen on the relation query, so the page size applies to
        // the transfers in the batch.
        List<String> requestIds = bizTransBatchRelationMapper.queryRequestIdsByQuery(transBatchItemQuery);
        TransBatchItemQueryResp resp = new TransBatchItemQueryResp();
        resp.setPageDto(req.getPageDto());
        resp.setList(Lists.newArrayList());

        // An empty page returns before the count query, with the request's PageDto left unchanged.
        if (CollectionUtils.isEmpty(requestIds)) {
            return resp;
        }

        if (null != req.getPageDto()){
            req.getPageDto().setCurPageCount(requestIds.size());
            req.getPageDto().setCount(bizTransBatchRelationMapper.countByQuery(transBatchItemQuery));
        }

        // The second query carries no PageDto, so queryList returns all selected rows unpaged and
        // skips its own count.
        TransListQueryReq queryReq = new TransListQueryReq();
        queryReq.setSelectedRequestId(requestIds);
        queryReq.setCorpId(req.getCorpId());
        queryReq.setExcludeCorpIds(req.getExcludeCorpIds());
        List<TransItemDto> list = queryList(queryReq).getList();

        // Copies each row field by field into a new TransItemDto before it is returned.
        List<TransItemDto> itemList = list.stream().map(a -> {
            TransItemDto dto = new TransItemDto();
            dto.setBatchNum(a.getBatchNum());
            dto.setAppId(a.getAppId());
            dto.setBizTransNum(a.getBizTransNum());
            dto.setCreateTime(a.getCreateTime());
            dto.setTransId(a.getTransId());
            dto.setReceiveAccount(a.getReceiveAccount());
            dto.setReceiveName(a.getReceiveName());
            dto.setRemark(a.getRemark());
            dto.setStatus(a.getStatus());
            dto.setTransAmount(a.getTransAmount());
            dto.setOperatorId(a.getOperatorId());
            dto.setOperatorName(a.getOperatorName());
            dto.setOutTransNum(a.getOutTransNum());
            dto.setTransNum(a.getTransNum());
            dto.setStatusDesc(a.getStatusDesc());
            dto.setThirdPartMsg(a.getThirdPartMsg());
            dto.setThirdPartStatus(a.getThirdPartStatus());
            dto.setTransType(a.getTransType());
            dto.setTransTypeDesc(a.getTransTypeDesc());
            dto.setSuccessTime(a.getSuccessTime());
            dto.setRequestId(a.getRequestId());
            dto.setReceivePhoneNum(a.getReceivePhoneNum());
            return dto;
        }).collect(Collectors.toList());

        resp.setList(itemList);
        resp.setPageDto(req.getPageDto());
        return resp;
    }

}
