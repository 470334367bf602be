/*
 * Serves refund auditing for order-center refunds: listing refund headers, totalling a selection,
 * approving, rejecting or marking them, and reporting refund batches and their details. The
 * selection methods share one path: calRefundList runs the list query either across all pages or
 * for the current page, then the action keeps only headers whose status is in
 * canRefundHeaderStatus. Each action updates those headers in bulk, stores one PayEvent per header
 * with status WAITING, then pushes the events asynchronously. Only approval needs a matching SMS
 * code first, and only approval records a refund batch with one relation row per header. Batch
 * reports count per-batch refund rows by status and look up operator names through CommonService.
 */
package cn.mirevo.pay.manager.payapp.service.impl;

import cn.mirevo.pay.business.dto.request.audit.AuditResultReq;
import cn.mirevo.pay.business.dto.request.audit.refund.ManualRefundReq;
import cn.mirevo.pay.business.dto.request.audit.refund.PayRefundCalReq;
import cn.mirevo.pay.business.dto.request.audit.refund.PayRefundDetail;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchItem;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQuery;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQueryResp;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundCalDto;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailItem;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailQuery;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailQueryResp;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundListReq;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundListResp;
import cn.mirevo.pay.business.dto.response.AuditResult;
import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.enums.SourceType;
import cn.mirevo.pay.business.service.PayEventService;
import cn.mirevo.pay.business.service.PayRefundAuditService;
import cn.mirevo.pay.business.status.RefundBatchStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.common.component.SmsService;
import cn.mirevo.pay.common.enums.PayMessageStatus;
import cn.mirevo.pay.common.utils.DateUtil;
import cn.mirevo.pay.common.utils.OutNumberUtils;
import cn.mirevo.pay.dao.dto.PayRefundCount;
import cn.mirevo.pay.dao.dto.PayRefundExt;
import cn.mirevo.pay.dao.dto.PayRefundQuery;
import cn.mirevo.pay.dao.dto.RefundAuditDto;
import cn.mirevo.pay.dao.dto.RefundListItem;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayBizRefundBatchRelation;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayBizTransBatchRelationMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayRefundHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.manager.payapp.service.BatchRefundService;
import cn.mirevo.pay.manager.payapp.service.CommonService;
import cn.mirevo.pay.manager.payapp.service.PayCorpAppService;
import cn.mirevo.trade.service.RefundService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "payRefundAuditService". All collaborators are field-injected, so
 * instances are only usable when the container creates them.
 */
@Slf4j
@Service("payRefundAuditService")
public class PayRefundAuditServiceImpl implements PayRefundAuditService {

    @Autowired
    private PayRefundHeaderMapper payRefundHeaderMapper;
    @Autowired
    private CommonService commonService;
    @Autowired
    private PayCorpAppService payCorpAppService;
    @Autowired
    private RefundService refundService;
    @Autowired
    private BatchRefundService batchRefundService;
    @Autowired
    private PayEventMapper payEventMapper;
    @Autowired
    private PayEventService payEventService;
    @Autowired
    private OutNumberUtils outNumberUtils;
    @Autowired
    private SmsService smsService;
    @Autowired
    private PayBizRefundBatchMapper refundBatchMapper;
    @Autowired
    private PayBizRefundBatchRelationMapper refundBatchRelationMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;
    @Autowired
    private PayBizTransBatchRelationMapper payBizTransBatchRelationMapper;
    @Value("${spring.profiles.active}")
    private String profile;

    /**
     * Builds one page of refund headers, or all of them when the request has no PageDto. Each
     * header is enriched with a status text, the amount still to refund, the operator name and its
     * outbound refund numbers, then copied into the business-layer item type.
     */
    @Override
    public RefundListResp refundList(RefundListReq req) {
        log.info("query refundList list={}", req);
        req.validate();
        // An exclusion list takes precedence: when excludeBizCorpIds is non-empty, corpId is
        // ignored and the app ids come from every corp not excluded. Otherwise the app ids are
        // those registered under corpId, which may be an empty set.
        Set<String> appIds;
        if (CollectionUtils.isNotEmpty(req.getExcludeBizCorpIds())) {
            appIds = payCorpAppService.queryAppIdsByExcludeCorpIds(req.getExcludeBizCorpIds());
        } else {
            appIds = queryAppIds(req.getCorpId());
        }
        //退款单列表
        PayRefundQuery query = new PayRefundQuery();
        query.setAppIds(appIds);
        query.setBizRefundNumQuery(req.getBizRefundNumQuery());
        query.setRefundStatusList(req.getRefundStatusList());
        query.setRefundTypeList(req.getRefundTypeList());
        query.setBatchNumQuery(req.getBatchNumQuery());
        query.setBizOrderNumQuery(req.getBizOrderNumQuery());
        query.setBizRefundNums(req.getBizRefundNums());
        query.setBizOrderNums(req.getBizOrderNums());
        query.setEndTime(req.getEndTime());
        query.setStartTime(req.getStartTime());
        query.setPhoneQuery(req.getPhoneQuery());
        query.setPageDto(req.getPageDto());
        // The source type is fixed here, so this listing only ever returns order-center refunds
        // whatever the caller sends.
        query.setSourceType(SourceType.SCRM_ORDER_CENTER.getType());
        List<RefundListItem> list = payRefundHeaderMapper.queryPayRefundHeader(query);

        // The total count is queried only for paged requests. For an unpaged request (for example
        // from calRefundList) the full result is returned and no count query runs.
        if (query.getPageDto() != null) {
            query.getPageDto().setCount(payRefundHeaderMapper.countPayRefundHeader(query));
            query.getPageDto().setCurPageCount(list.size());
        }
        // Operator names are fetched once for the distinct ids on this page, rather than one
        // lookup per row. A missing name is later shown as an empty string.
        List<Long> operatorIds = list.stream().map(item -> item.getOperatorId()).distinct()
                .collect(Collectors.toList());
        Map<Long, String> operatorId2Name = commonService.getNameByIds(null, operatorIds);
        Set<String> bizRefundNums = Sets.newHashSet();
        for (RefundListItem refundListItem : list) {
            bizRefundNums.add(refundListItem.getBizRefundNum());
            refundListItem.setStatusDesc(RefundHeaderStatus.get(refundListItem.getStatus()).getDesc());
            // Still-to-refund amount is total minus success, e.g. total 100.00 and success 30.00
            // give 70.00.
            refundListItem.setNeedAmount(refundListItem.getTotalAmount().subtract(refundListItem.getSuccessAmount()));
            refundListItem.setOperatorName(operatorId2Name.getOrDefault(refundListItem.getOperatorId(), ""));
        }
        // Refund rows for every header on the page are loaded in one query and grouped by
        // bizRefundNum, keeping only each row's outRefundNum. A header with three refund attempts
        // therefore maps to a list of three numbers.
        List<PayRefundExt> payRefundList = payRefundMapper.queryByBizRefundNums(bizRefundNums);
        Map<String, List<String>> bizRefundNum2outRefundNum = payRefundList.stream().collect(Collectors.groupingBy(PayRefundExt::getBizRefundNum,
                Collectors.mapping(refund -> refund.getOutRefundNum(), Collectors.toList())));
        RefundListResp resp = new RefundListResp();
        // The mapper returns the DAO RefundListItem, and the response needs the business
        // RefundListItem with the same simple name, hence the fully qualified type and the
        // field-by-field copy.
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> resultList = list.stream().map(
                listItem -> {
                    cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem item =
                            new cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem();
                    item.setBatchNum(listItem.getBatchNum());
                    item.setBizRefundNum(listItem.getBizRefundNum());
                    // Headers with no refund rows yet get an empty list instead of null.
                    List<String> refundSeqs = bizRefundNum2outRefundNum.getOrDefault(listItem.getBizRefundNum(), Lists.newArrayList());
                    item.setRefundSeqs(refundSeqs);
                    item.setCreateTime(listItem.getCreateTime());
                    item.setStatus(listItem.getStatus());
                    item.setAppId(listItem.getAppId());
                    item.setBizOrderNum(listItem.getBizOrderNum());
                    item.setOperatorId(listItem.getOperatorId());
                    item.setOperatorName(listItem.getOperatorName());
                    item.setCardNo(listItem.getCardNo());
                    item.setNeedAmount(listItem.getNeedAmount());
                    item.setSourceType(listItem.getSourceType());
                    item.setSuccessAmount(listItem.getSuccessAmount());
                    item.setRefundHeaderId(listItem.getRefundHeaderId());
                    item.setTotalAmount(listItem.getTotalAmount());
                    item.setStatusDesc(listItem.getStatusDesc());
                    return item;
                }
        ).collect(Collectors.toList());
        resp.setList(resultList);
        // Returns the request's own PageDto, which now carries the total count and the size of
        // this page.
        resp.setPageDto(query.getPageDto());
        return resp;
    }

    /**
     * Maps a corp to the set of its app ids. An empty set, not null, is returned when the corp has
     * no apps.
     */
    private Set<String> queryAppIds(String corpId) {
        List<PayCorpApp> payCorpApps = payCorpAppService.queryByCorpId(corpId);
        if (CollectionUtils.isEmpty(payCorpApps)) {
            return Sets.newHashSet();
        }
        return payCorpApps.stream().map(payCorpApp -> payCorpApp.getAppId()).collect(Collectors.toSet());
    }

    /**
     * Statuses that an audit action may act on: only headers still waiting for audit. calRefund,
     * manualRefund, rejectRefund and markRefund all filter by this set, so headers already handled
     * are silently left out.
     */
    private Set<Integer> canRefundHeaderStatus = Sets.newHashSet(
            RefundHeaderStatus.REFUND_WAIT_AUDIT.getValue());

    /**
     * Totals the headers a selection would act on. Only headers waiting for audit are counted, so
     * the result matches what manualRefund would put into a batch for the same request.
     */
    @Override
    public RefundCalDto calRefund(PayRefundCalReq req) {
        log.info("calRefund with req={}", req);
        req.validate();
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundList = calRefundList(req);
        RefundCalDto result = new RefundCalDto();
        // Example: waiting headers of 10.00 and 5.50 plus one already-refunded header of 3.00 give
        // totalAmount 15.50 and count 2. Starting from "0.0" gives the sum at least one decimal
        // place.
        BigDecimal totalAmount = new BigDecimal("0.0");
        int count = 0;
        if (CollectionUtils.isNotEmpty(refundList)) {
            for (cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem item : refundList) {
                if (!canRefundHeaderStatus.contains(item.getStatus())) {
                    continue;
                }
                totalAmount = totalAmount.add(item.getTotalAmount());
                count++;
            }
        }
        result.setTotalAmount(totalAmount);
        result.setCount(count);
        return result;
    }

    /**
     * Resolves the selection into refund items by reusing refundList with the request's embedded
     * query. It accepts ManualRefundReq as well, because ManualRefundReq is passed in as a
     * PayRefundCalReq.
     */
    private List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> calRefundList(
            PayRefundCalReq req) {
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundList =
                Lists.newArrayList();
        // Modes 0 and 1 both mean "all pages". Mode 2 means "the current page only". Any other
        // mode yields an empty list, which the audit actions then reject as having no valid
        // refund.
        switch (req.getSelectMode()) {
            case 0:
            case 1:
                // Clearing the PageDto changes the caller's query object, so the whole result set
                // is loaded and the request is left unpaged afterwards.
                req.getQuery().setPageDto(null);
                // 全选当前所有页
                refundList.addAll(this.refundList(req.getQuery()).getList());
                break;
            case 2:
                //当前页数据
                refundList.addAll(this.refundList(req.getQuery()).getList());
                break;
            default:
                break;
        }
        return refundList;

    }

    /**
     * Approves the selected waiting headers. In order, it checks the SMS code, records a refund
     * batch and its relation rows, sets the headers to REFUND_INIT and emits one RefundAuditPass
     * event per header. Any failed precondition throws IllegalArgumentException before anything is
     * written.
     */
    @Override
    public void manualRefund(ManualRefundReq req, Long operatorId) {
        log.info("manualRefund with req={}, operatorId={}", req, operatorId);
        req.validate();
        // The SMS code is checked before the selection is loaded, so a wrong or missing code stops
        // the call without touching any data.
        checkVerifyCode(req.getSmsVerify(), operatorId);
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundList = calRefundList(req);
        // Only headers waiting for audit go forward. Headers in other states within the selection
        // are dropped without error.
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundListItems =
                refundList.stream().filter(listItem -> canRefundHeaderStatus.contains(listItem.getStatus())).collect(Collectors.toList());
        // Throws IllegalArgumentException when the selection contains no header waiting for audit.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(refundListItems), "没有有效的退款单");
        // Sums the same waiting headers that were filtered above; the result becomes the batch's
        // total refund amount.
        BigDecimal totalAmount = new BigDecimal("0.0");
        if (CollectionUtils.isNotEmpty(refundList)) {
            for (cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem item : refundList) {
                if (!canRefundHeaderStatus.contains(item.getStatus())) {
                    continue;
                }
                totalAmount = totalAmount.add(item.getTotalAmount());
            }
        }
        // 保存 PayBizRefundBatch
        String batchNum = outNumberUtils.generateRefundBatchNum();
        // Writes the batch row before the relations that point at its batchNum.
        PayBizRefundBatch item = buildBatchRefund(req, operatorId, totalAmount, batchNum, req.getCorpId());
        batchRefundService.insertBizRefundBatch(item);
        // 保存PayBizRefundBatchRelation
        List<PayBizRefundBatchRelation> list = buildRefundBatchRelations(operatorId, refundListItems, batchNum);
        batchRefundService.batchInsertRelation(list);
        // 先把退款单改成 退款中，然后发送退款消息，然后继续走退款逻辑
        Integer refundHeaderStatus = RefundHeaderStatus.REFUND_INIT.getValue();

        List<String> bizRefundNums = refundListItems.stream().map(listItem -> listItem.getBizRefundNum())
                .collect(Collectors.toList());
        // Every approved header is moved to REFUND_INIT in one update. The events below carry the
        // same status, so listeners see the state the headers were set to.
        payRefundHeaderMapper.updateStatusByBizRefundNums(bizRefundNums, refundHeaderStatus, operatorId);
        List<PayEvent> payEvents = Lists.newArrayList();
        // Builds one waiting RefundAuditPass event per header, carrying the header's app id and
        // the audit remark.
        for (cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem refundListItem : refundListItems) {
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.RefundAuditPass.getType());
            payEvent.setBizRefundNum(refundListItem.getBizRefundNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(refundHeaderStatus);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            // A random UUID with its four dashes removed gives a 32-character unique id per event.
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            // The remark is wrapped in an ApproveResult and stored as its JSON text.
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(refundListItem.getAppId());
            payEvents.add(payEvent);
        }
        // Events are stored before the asynchronous push, so each pushed event already has a
        // persisted row.
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

    /**
     * Builds one relation row per item, all stamped with the same batch number and operator.
     * Creation time is taken per row, so times can differ slightly within one batch.
     */
    private List<PayBizRefundBatchRelation> buildRefundBatchRelations(Long operatorId,
                                                                      List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundList,
                                                                      String batchNum) {
        List<PayBizRefundBatchRelation> list = Lists.newArrayList();
        for (cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem refundItem : refundList) {
            PayBizRefundBatchRelation relation = new PayBizRefundBatchRelation();
            relation.setBizRefundNum(refundItem.getBizRefundNum());
            relation.setCreateBy(operatorId);
            relation.setBatchNum(batchNum);
            relation.setCreateTime(LocalDateTime.now());
            list.add(relation);
        }
        return list;
    }

    /**
     * Builds the batch header for an approval. Its total is the sum of the approved headers, its
     * success amount starts at zero, and its source type is always order center.
     */
    private PayBizRefundBatch buildBatchRefund(ManualRefundReq req, Long operatorId, BigDecimal totalAmount,
                                               String batchNum, String corpId) {
        PayBizRefundBatch item = new PayBizRefundBatch();
        item.setCorpId(corpId);
        item.setBatchNum(batchNum);
        item.setRemark(req.getRemark());
        // 退款批次一开始为 初始化
        item.setStatus(RefundBatchStatus.INIT.getStatus());
        item.setSourceType(SourceType.SCRM_ORDER_CENTER.getType());
        item.setTotalRefundAmount(totalAmount);
        item.setSuccessRefundAmount(BigDecimal.ZERO);
        item.setCreateBy(operatorId);
        item.setCreateTime(LocalDateTime.now());
        return item;
    }

    /**
     * Rejects the selected headers that are waiting for audit. It uses the same selection and
     * filter as manualRefund but needs no SMS code and writes no batch or relation rows. It sets
     * the headers to REFUND_REJECT and emits RefundAuditReject events.
     */
    @Override
    public void rejectRefund(ManualRefundReq req, Long operatorId) {
        log.info("manualRefund with req={}, operatorId={}", req, operatorId);
        // Rejection runs its own validation instead of the approval one.
        req.rejectValidate();
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundList = calRefundList(req);
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundListItems =
                refundList.stream().filter(listItem -> canRefundHeaderStatus.contains(listItem.getStatus())).collect(Collectors.toList());
        // Throws IllegalArgumentException when none of the selected headers is waiting for audit.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(refundListItems), "没有有效的退款单");

        Integer refundHeaderStatus = RefundHeaderStatus.REFUND_REJECT.getValue();
        List<String> bizRefundNums = refundListItems.stream().map(listItem -> listItem.getBizRefundNum())
                .collect(Collectors.toList());
        // The update and the events below share the REFUND_REJECT status value.
        payRefundHeaderMapper.updateStatusByBizRefundNums(bizRefundNums, refundHeaderStatus, operatorId);
        List<PayEvent> payEvents = Lists.newArrayList();
        for (cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem refundListItem : refundListItems) {
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.RefundAuditReject.getType());
            payEvent.setBizRefundNum(refundListItem.getBizRefundNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(refundHeaderStatus);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(refundListItem.getAppId());
            payEvents.add(payEvent);
        }
        // Events are stored, then pushed asynchronously, as in the approval path.
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

    /**
     * Marks the selected waiting headers as dealt with, setting them to REFUND_MARK_DEAL and
     * emitting RefundMarkDeal events. Like rejection, it needs no SMS code and creates no batch,
     * so these headers never gain a batch relation.
     */
    @Override
    public void markRefund(ManualRefundReq req, Long operatorId) {
        log.info("markRefund with req={}, operatorId={}", req, operatorId);
        // Marking reuses the rejection validation.
        req.rejectValidate();
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundList = calRefundList(req);
        List<cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem> refundListItems =
                refundList.stream().filter(listItem -> canRefundHeaderStatus.contains(listItem.getStatus())).collect(Collectors.toList());
        // Throws IllegalArgumentException when no selected header is waiting for audit.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(refundListItems), "没有有效的退款单");

        Integer refundHeaderStatus = RefundHeaderStatus.REFUND_MARK_DEAL.getValue();
        List<String> bizRefundNums = refundListItems.stream().map(listItem -> listItem.getBizRefundNum())
                .collect(Collectors.toList());


        payRefundHeaderMapper.updateStatusByBizRefundNums(bizRefundNums, refundHeaderStatus, operatorId);
        List<PayEvent> payEvents = Lists.newArrayList();
        for (cn.mirevo.pay.business.dto.request.audit.refund.RefundListItem refundListItem : refundListItems) {
            PayEvent payEvent = new PayEvent();
            payEvent.setEventType(PayEventType.RefundMarkDeal.getType());
            payEvent.setBizRefundNum(refundListItem.getBizRefundNum());
            payEvent.setCreateTime(LocalDateTime.now());
            payEvent.setRefundOrderStatus(refundHeaderStatus);
            payEvent.setStatus(PayMessageStatus.WAITING.getValue());
            payEvent.setUniqueId(UUID.randomUUID().toString().replace("-", ""));
            ApproveResult approveResult = new ApproveResult();
            approveResult.setRemark(req.getRemark());
            payEvent.setMessage(JSON.toJSONString(approveResult));
            payEvent.setAppId(refundListItem.getAppId());
            payEvents.add(payEvent);
        }
        // Events are stored, then pushed asynchronously.
        payEventMapper.batchInsert(payEvents);
        payEventService.pushEventAsync(payEvents);
    }

    /**
     * Compares the submitted code with the code SmsService holds for this operator. Both failures
     * throw IllegalArgumentException: "not sent" when no code is held, "incorrect" when the codes
     * differ. A null submitted code never matches, because the held code is non-blank by then.
     */
    private void checkVerifyCode(String smsVerifyCode, Long operatorId) {
        String verifyCode = smsService.getVerifyCodeByUserId(operatorId);
        Preconditions.checkArgument(StringUtils.isNotBlank(verifyCode), "未发送验证码");
        Preconditions.checkArgument(Objects.equals(smsVerifyCode, verifyCode), "验证码不正确");
    }

    /**
     * Validates the recipient details and asks SmsService to send a verification code.
     * checkVerifyCode later reads that code back by user id.
     */
    @Override
    public void sendVerifyCode(String corpId, Long userId, String weworkUserId, String mobile) {
        log.info("sendVerifyCode with corpId={}, userId={}, weworkUserId={}, mobile={}", corpId, userId, weworkUserId, mobile);
        // Accepts either a non-blank mobile, or all three of a non-blank weworkUserId, a non-null
        // userId and a non-blank corpId. With a blank mobile and only two of the three, it throws
        // IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile)
                || ((StringUtils.isNotBlank(weworkUserId)) && Objects.nonNull(userId) && StringUtils.isNotBlank(corpId))
                , "mobile和（weworkUserId、userId、corpId）不能同时为空");
        smsService.sendSmsVerifyCode(corpId, userId, weworkUserId, mobile);
    }

    /**
     * Lists refund batches with per-batch statistics. Batches are read with paging, their refund
     * rows are loaded in one query, and counts and failed amounts are computed in memory for each
     * batch.
     */
    @Override
    public RefundBatchQueryResp refundBatchList(RefundBatchQuery req) {
        log.info("refundBatchList req={}", req);
        // Start time for the elapsed-milliseconds log line at the end.
        long time = System.nanoTime();
        cn.mirevo.pay.dao.dto.RefundBatchQuery refundBatchQuery = new cn.mirevo.pay.dao.dto.RefundBatchQuery();
        refundBatchQuery.setBatchNum(req.getBatchNum());
        refundBatchQuery.setRefundType(req.getRefundType());
        refundBatchQuery.setCorpId(req.getCorpId());
        refundBatchQuery.setBizRefundNumQuery(req.getBizRefundNumQuery());
        refundBatchQuery.setEndTime(req.getEndTime());
        refundBatchQuery.setStartTime(req.getStartTime());
        refundBatchQuery.setPageDto(req.getPageDto());
        // Restricted to order-center batches, matching the source type written by
        // buildBatchRefund.
        refundBatchQuery.setSourceType(SourceType.SCRM_ORDER_CENTER.getType());
        refundBatchQuery.setExcludeCorpIds(req.getExcludeCorpIds());
        List<PayBizRefundBatch> batchList = getPayBizRefundBatchList(refundBatchQuery);
        RefundBatchQueryResp resp = new RefundBatchQueryResp();
        resp.setList(Lists.newArrayList());
        // The PageDto is attached before the empty check, so an empty result still returns the
        // paging counts filled in by getPayBizRefundBatchList.
        resp.setPageDto(refundBatchQuery.getPageDto());
        if (batchList == null || batchList.isEmpty()) {
            return resp;
        }
        // A single query returns refund rows with status and amount for all batches on the page.
        // They are then grouped by batch number, so each batch reads only its own rows.
        List<PayRefundCount> payRefundCountList = refundBatchMapper.queryRefundStatusAndAmount(batchList);
        log.info("pay refund size={}", payRefundCountList.size());
        Map<String, List<PayRefundCount>> batchNum2ItemList = payRefundCountList.stream().collect(Collectors.groupingBy(
                refundCount -> (refundCount.getBatchNum())));
        List<Long> operatorIds = batchList.stream().map(batch -> batch.getCreateBy()).distinct()
                .collect(Collectors.toList());
        Map<Long, String> operatorId2Name = commonService.getNameByIds(null, operatorIds);
        List<RefundBatchItem> refundBatchItemList = Lists.newArrayList();
        for (PayBizRefundBatch payBizRefundBatch : batchList) {
            RefundBatchItem item = new RefundBatchItem();
            item.setBatchNum(payBizRefundBatch.getBatchNum());
            item.setRefundAmount(payBizRefundBatch.getTotalRefundAmount());
            item.setCreateTime(DateUtil.asDate(payBizRefundBatch.getCreateTime()));
            item.setSuccessAmount(payBizRefundBatch.getSuccessRefundAmount());
            item.setRemark(payBizRefundBatch.getRemark());
            // An operator without a resolvable name shows as an empty string.
            item.setOperatorName(operatorId2Name.getOrDefault(payBizRefundBatch.getCreateBy(), ""));
            item.setStatus(payBizRefundBatch.getStatus());
            RefundBatchStatus refundBatchStatus = RefundBatchStatus.getByStatus(payBizRefundBatch.getStatus());
            // An unrecognised batch status gives an empty description instead of failing.
            item.setStatusDesc(refundBatchStatus != null ? refundBatchStatus.getDesc() : "");
            int totalCount = 0;
            int successCount = 0;
            int failCount = 0;
            BigDecimal failAmount = BigDecimal.ZERO;
            // Collects distinct header numbers, so a header with several refund rows counts once
            // in bizRefundCount but once per row in the total.
            Set<String> bizRefundNums = new HashSet<>();
            List<PayRefundCount> payRefundCountDtos = batchNum2ItemList.getOrDefault(payBizRefundBatch.getBatchNum(), Lists.newArrayList());
            for (PayRefundCount payRefundCount : payRefundCountDtos) {
                // Null rows are skipped and count toward no total.
                if (Objects.isNull(payRefundCount)) {
                    continue;
                }
                bizRefundNums.add(payRefundCount.getBizRefundNum());
                // Example: rows A success 10, A failed 5 and B failed 3 give bizRefundCount 2,
                // realPayRefundCount 3, successCount 1, failCount 2 and failAmount 8. Rows in any
                // other status add only to the total.
                if (payRefundCount.getStatus().equals(RefundStatus.REFUND_SUCCESS.getValue())) {
                    successCount++;
                } else if (payRefundCount.getStatus().equals(RefundStatus.REFUND_FAILED.getValue())) {
                    failCount++;
                    failAmount = failAmount.add(payRefundCount.getRefundAmount());
                    log.info("fail amount:{}, from:{}", failAmount, payRefundCount.getRefundAmount());
                }
                totalCount++;
            }
            item.setBizRefundCount(bizRefundNums.size());
            item.setRealPayRefundCount(totalCount);
            item.setFailAmount(failAmount);
            item.setSuccessCount(successCount);
            item.setFailCount(failCount);
            refundBatchItemList.add(item);
        }

        time = System.nanoTime() - time;
        log.info("cost:{}", TimeUnit.NANOSECONDS.toMillis(time));
        resp.setList(refundBatchItemList);
        return resp;
    }

    /**
     * Runs the batch query and, only when paging is requested, records the size of this page and
     * the total matching count on the query's PageDto.
     */
    private List<PayBizRefundBatch> getPayBizRefundBatchList(
            cn.mirevo.pay.dao.dto.RefundBatchQuery req) {
        List<PayBizRefundBatch> list = refundBatchMapper.queryRefundBatchList(req);
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(list.size());
            req.getPageDto().setCount(refundBatchMapper.countRefundBatchList(req));
        }
        return list;
    }

    /**
     * Lists the refund headers of a batch, each with its refund attempts. Headers are read with
     * paging, then all their PayRefund rows are fetched in one query and attached by header id.
     */
    @Override
    public RefundDetailQueryResp refundBatchDetail(RefundDetailQuery req) {
        log.info("refundBatchDetail with req={}", req);
        long time = System.nanoTime();
        req.validate();
        RefundDetailQueryResp resp = new RefundDetailQueryResp();
        resp.setList(Lists.newArrayList());
        // The early return below hands back this fresh PageDto rather than the request's, so an
        // empty result carries no counts from the request.
        resp.setPageDto(new PageDto());
        cn.mirevo.pay.dao.dto.RefundDetailQuery refundDetailQuery = new cn.mirevo.pay.dao.dto.RefundDetailQuery();
        refundDetailQuery.setBizRefundNumQuery(req.getBizRefundNumQuery());
        refundDetailQuery.setRefundBatchNum(req.getRefundBatchNum());
        refundDetailQuery.setRefundStatusList(req.getRefundStatusList());
        // The corp id comes from the request's getCropId accessor, as it is named there.
        refundDetailQuery.setCorpId(req.getCropId());
        refundDetailQuery.setPageDto(req.getPageDto());
        refundDetailQuery.setExcludeCorpIds(req.getExcludeCorpIds());
        List<PayRefundHeader> refundHeaders = refundBatchMapper.queryRefundHeaderList(refundDetailQuery);
        // Without headers, the refund query and the count query are both skipped.
        if (CollectionUtils.isEmpty(refundHeaders)) {

            return resp;
        }
        // The count is only computed for paged requests.
        if (refundDetailQuery.getPageDto() != null) {
            refundDetailQuery.getPageDto().setCount(refundBatchMapper.countRefundHeaderList(refundDetailQuery));
            refundDetailQuery.getPageDto().setCurPageCount(refundHeaders.size());
        }
        List<PayRefund> payRefunds = refundBatchMapper.queryPayRefundList(refundHeaders);
        // Refund rows are grouped by refundHeaderId and matched to each header's id below.
        Map<Long, List<PayRefund>> refundHeaderId2List = payRefunds.stream().collect(Collectors.groupingBy(
                payRefund -> payRefund.getRefundHeaderId()));

        List<RefundDetailItem> list = Lists.newArrayList();
        for (PayRefundHeader refundHeader : refundHeaders) {
            RefundDetailItem item = new RefundDetailItem();
            item.setBizRefundNum(refundHeader.getBizRefundNum());
            item.setBizOrderNum(refundHeader.getBizOrderNum());
            item.setTotalAmount(refundHeader.getTotalAmount());
            item.setSuccessAmount(refundHeader.getSuccessAmount());
            item.setRefundStatus(refundHeader.getStatus());
            RefundHeaderStatus refundHeaderStatus = RefundHeaderStatus.get(refundHeader.getStatus());
            item.setRefundStatusDesc(refundHeaderStatus != null ? refundHeaderStatus.getDesc() : "");
            item.setReason(refundHeader.getReason());
            // A header with no refund rows yet gets an empty detail list.
            List<PayRefund> payRefundList = refundHeaderId2List.getOrDefault(refundHeader.getId(),
                    Lists.newArrayList());
            List<PayRefundDetail> refundDetails = Lists.newArrayList();
            payRefundList.forEach(payRefund -> refundDetails.add(buildPayRefundDetail(payRefund)));
            item.setPayRefundDetails(refundDetails);
            list.add(item);
        }

        time = System.nanoTime() - time;
        log.info("cost:{}", TimeUnit.NANOSECONDS.toMillis(time));
        resp.setList(list);
        resp.setPageDto(refundDetailQuery.getPageDto());
        return resp;
    }

    /**
     * Copies one refund attempt into its response form, including the third party's error code and
     * message. An unrecognised status gives an empty description.
     */
    private PayRefundDetail buildPayRefundDetail(PayRefund payRefund) {
        PayRefundDetail payRefundDetail = new PayRefundDetail();
        payRefundDetail.setRefundNum(payRefund.getRefundNum());
        payRefundDetail.setOutRefundNum(payRefund.getOutRefundNum());
        payRefundDetail.setRefundAmount(payRefund.getRefundAmount());
        payRefundDetail.setThirdErrMsg(payRefund.getThirdErrMsg());
        payRefundDetail.setThirdErrCode(payRefund.getThirdErrCode());
        payRefundDetail.setStatus(payRefund.getStatus());
        RefundStatus refundStatus = RefundStatus.get(payRefund.getStatus());
        payRefundDetail.setStatusDesc(refundStatus != null ? refundStatus.getDesc() : "");
        payRefundDetail.setUpdateTime(DateUtil.asDate(payRefund.getUpdateTime()));
        return payRefundDetail;
    }

    /**
     * Returns audit remarks for the given numbers from two sources: refund batch relations, and
     * transaction batch relations queried with the same list. Refund results come first and
     * transaction results follow, with no merging, so a number found by both queries appears
     * twice.
     */
    @Override
    public List<AuditResult> queryAuditResult(
            AuditResultReq req) {
        log.info("queryAuditResult with req={}", req);
        req.validate();
        List<RefundAuditDto> refundList = refundBatchRelationMapper.queryRemarkByBizRefundNums(
                req.getBizRefundNums());
        // The same bizRefundNums list is used as transaction numbers for the second lookup.
        List<RefundAuditDto> transList = payBizTransBatchRelationMapper.queryRemarkByBizTransNums(
                req.getBizRefundNums());
        // 退款单审批记录
        List<AuditResult> resultList = Lists.newArrayList();
        for (RefundAuditDto refundAuditDto : refundList) {
            AuditResult auditResult = new AuditResult();
            auditResult.setBizRefundNum(refundAuditDto.getBizRefundNum());
            auditResult.setRemark(refundAuditDto.getRemark());
            resultList.add(auditResult);
        }
        // Transaction remarks are appended after the refund remarks, in the order the query
        // returns them.
        for (RefundAuditDto refundAuditDto : transList) {
            AuditResult auditResult = new AuditResult();
            auditResult.setBizRefundNum(refundAuditDto.getBizRefundNum());
            auditResult.setRemark(refundAuditDto.getRemark());
            resultList.add(auditResult);
        }
        return resultList;
    }
}
