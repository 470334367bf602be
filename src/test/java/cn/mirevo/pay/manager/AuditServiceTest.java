/*
 * Runs the refund audit, transfer audit, app-config binding and verify-code services against real
 * beans and the database, with two local endpoints. One is an Aliyun SMS stub started once for the
 * class on port 18193, the port the TestPropertySource points aliyun.sms.endpoint at. The other is
 * an HTTP receiver whose requests land in the shared received queue. Rows are inserted directly
 * through mappers with uid-suffixed keys, statuses are read back after each service call, and
 * events(n) waits for the matching callbacks. smsCode requests a code by SMS and returns what the
 * stub recorded, so approvals can pass the real code; manager-side tests set the current user
 * through LoginUtils and clear it in finally.
 */
package cn.mirevo.pay.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.BusinessTestSupport;
import cn.mirevo.pay.business.dto.request.audit.AuditResultReq;
import cn.mirevo.pay.business.dto.request.audit.refund.ManualRefundReq;
import cn.mirevo.pay.business.dto.request.audit.refund.PayRefundCalReq;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQuery;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundBatchQueryResp;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundCalDto;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailQuery;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundDetailQueryResp;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundListReq;
import cn.mirevo.pay.business.dto.request.audit.refund.RefundListResp;
import cn.mirevo.pay.business.dto.request.audit.trans.ManualTransReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemQuery;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchItemQueryResp;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQuery;
import cn.mirevo.pay.business.dto.request.audit.trans.TransBatchListQueryResp;
import cn.mirevo.pay.business.dto.request.audit.trans.TransCalDto;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListCalReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListQueryReq;
import cn.mirevo.pay.business.dto.request.audit.trans.TransListQueryResp;
import cn.mirevo.pay.business.dto.response.AuditResult;
import cn.mirevo.pay.business.service.PayRefundAuditService;
import cn.mirevo.pay.business.service.PayTransAuditService;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayBizRefundBatch;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayBizRefundBatchMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.manager.payapp.dto.AppConfigDelReq;
import cn.mirevo.pay.manager.payapp.dto.ChannelTypeConfigDto;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigQuery;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigReq;
import cn.mirevo.pay.manager.payapp.dto.PayAppConfigResp;
import cn.mirevo.pay.manager.payapp.dto.TransItemDto;
import cn.mirevo.pay.manager.payapp.service.PayAppConfigService;
import cn.mirevo.pay.manager.payapp.service.TransServcie;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

import stub.aliyun.AliyunSmsStub;

/**
 * 退款审核、打款审核(SCRM版和管理端版)、应用渠道配置绑定和短信验证码, 经真实的bean和数据库
 */
@TestPropertySource(properties = "aliyun.sms.endpoint=127.0.0.1:18193")
class AuditServiceTest extends BusinessTestSupport {

    private static AliyunSmsStub sms;
    private static HttpServer server;
    /**
     * Shared by all tests; events(n) drains it, and callers look for their own ids rather than
     * relying on position, since entries from other tests can also arrive here.
     */
    private static final BlockingQueue<String> received = queue();

    @Autowired
    private PayRefundAuditService payRefundAuditService;
    @Autowired
    private PayTransAuditService payTransAuditService;
    @Autowired
    private TransServcie transService;
    @Autowired
    private PayAppConfigService payAppConfigService;
    @Autowired
    private ScrmRemindService scrmRemindService;
    @Autowired
    private PayBizRefundBatchMapper payBizRefundBatchMapper;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;
    @Autowired
    private PayAppConfigMapper payAppConfigMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;

    @BeforeAll
    static void start() throws Exception {
        // The port must match aliyun.sms.endpoint in the TestPropertySource, or the SMS client
        // would not reach this stub.
        sms = new AliyunSmsStub(18193, "local-access-key");
        sms.start();
        // The receiver's port is not fixed here; base() reads it back from the server address.
        server = receiver(received);
    }

    @AfterAll
    static void stop() {
        sms.stop();
        // stop(0) closes the receiver without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * URL of the receiver, passed to app(...) in the tests whose callbacks are later read from
     * received.
     */
    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Inserts a refund header whose bizOrderNum and requestId are derived from bizRefundNum, so
     * one argument keys everything. Status -1 is what the audit actions treat as pending, while a
     * header at 2 is left untouched by approve and reject.
     */
    private PayRefundHeader header(String appId, String bizRefundNum, String amount, int status) {
        PayRefundHeader header = new PayRefundHeader();
        header.setAppId(appId);
        header.setBizOrderNum("o" + bizRefundNum);
        header.setBizRefundNum(bizRefundNum);
        header.setRequestId("r" + bizRefundNum);
        header.setTotalAmount(new BigDecimal(amount));
        header.setSuccessAmount(BigDecimal.ZERO);
        header.setStatus(status);
        header.setSourceType(1);
        header.setCreateBy(7L);
        payRefundHeaderMapper.insert(header);
        return header;
    }

    /**
     * Inserts a transfer whose bizTransNum is "b"+requestId, the id that later shows up in
     * callback events. The recAccNo of the account JSON is what the lists report as
     * receiveAccount. In these tests sourceType 1 rows go through the SCRM audit service and
     * sourceType 0 rows through the manager service.
     */
    private PayTrans trans(String appId, String requestId, String amount, int status, int sourceType) {
        PayTrans trans = new PayTrans();
        trans.setAppId(appId);
        trans.setRequestId(requestId);
        trans.setBizTransNum("b" + requestId);
        trans.setTransType(1);
        trans.setStatus(status);
        trans.setRevAccountInfo("{\"recAccNo\":\"payee@example.com\",\"name\":\"张三\",\"identityType\":1}");
        trans.setTransAmount(new BigDecimal(amount));
        trans.setSourceType(sourceType);
        trans.setCreateBy(7L);
        payTransMapper.insert(trans);
        return trans;
    }

    /**
     * Re-reads the status from the database; selectOne needs exactly one match, which the
     * uid-suffixed number gives.
     */
    private int refundStatus(String bizRefundNum) {
        return payRefundHeaderMapper.selectOne(new LambdaQueryWrapper<PayRefundHeader>()
            .eq(PayRefundHeader::getBizRefundNum, bizRefundNum)).getStatus();
    }

    private int transStatus(String requestId) {
        return payTransMapper.selectOne(new LambdaQueryWrapper<PayTrans>()
            .eq(PayTrans::getRequestId, requestId)).getStatus();
    }

    /** 短信发给mobile, 返回替身记录的验证码 */
    private String smsCode(String corpId, Long userId, String mobile) {
        // Counting first lets the next assertion prove that this call sent exactly one SMS, even
        // though earlier tests sent others.
        int before = sms.getMessages().size();
        // A null WeCom user id with a mobile takes the SMS path; verifyCodeByWeCom covers the
        // opposite case.
        payRefundAuditService.sendVerifyCode(corpId, userId, null, mobile);
        assertEquals(before + 1, sms.getMessages().size());
        Map<String, String> message = sms.getMessages().get(before);
        assertEquals(mobile, message.get("PhoneNumbers"));
        assertEquals("mirevo", message.get("SignName"));
        assertEquals("SMS_VERIFY_CODE", message.get("TemplateCode"));
        // TemplateParam is itself a JSON string; its code field is the verify code the service
        // checks later.
        return JSON.parseObject(message.get("TemplateParam")).getString("code");
    }

    /**
     * Drains into one local list and repeats until at least n events are held; the returned list
     * may hold more than n, and the failure message shows everything seen.
     */
    private List<String> events(int n) throws InterruptedException {
        List<String> events = new ArrayList<>();
        assertTrue(eventually(() -> {
            received.drainTo(events);
            return events.size() >= n;
        }), "events: " + events);
        return events;
    }

    private RefundListReq refundQuery(String corpId, String... bizRefundNums) {
        RefundListReq query = new RefundListReq();
        query.setCorpId(corpId);
        // With no numbers the filter stays unset, so the query covers the whole corp.
        if (bizRefundNums.length > 0) {
            query.setBizRefundNums(Lists.newArrayList(bizRefundNums));
        }
        return query;
    }

    private ManualRefundReq refundReq(String corpId, String remark, String code, String... bizRefundNums) {
        ManualRefundReq req = new ManualRefundReq();
        req.setCorpId(corpId);
        // selectMode 0 means only the listed numbers, as the first calRefund below shows.
        req.setSelectMode(0);
        req.setQuery(refundQuery(corpId, bizRefundNums));
        req.setRemark(remark);
        req.setSmsVerify(code);
        return req;
    }

    @Test
    void refundAudit() throws Exception {
        String corpId = "corp" + uid;
        String appId = "ra" + uid;
        app(corpId, appId, 2, base());
        String r1 = "rf1" + uid, r2 = "rf2" + uid, r3 = "rf3" + uid, r4 = "rf4" + uid, r5 = "rf5" + uid;
        header(appId, r1, "10.00", -1);
        header(appId, r2, "5.00", -1);
        // r3 starts at status 2, so every bulk action below can check that a non-pending row is
        // skipped.
        header(appId, r3, "3.00", 2);
        header(appId, r4, "1.00", -1);
        header(appId, r5, "2.00", -1);

        RefundListResp list = payRefundAuditService.refundList(refundQuery(corpId));
        // All five headers of the corp are listed, whatever their status.
        assertEquals(5, list.getList().size());
        // No corpId here: r1 is found through bizRefundNumQuery while only another corp is
        // excluded.
        RefundListReq exclude = new RefundListReq();
        exclude.setExcludeBizCorpIds(Lists.newArrayList("other" + uid));
        exclude.setBizRefundNumQuery(r1);
        assertEquals(r1, payRefundAuditService.refundList(exclude).getList().get(0).getBizRefundNum());

        PayRefundCalReq cal = new PayRefundCalReq();
        cal.setCorpId(corpId);
        cal.setSelectMode(0);
        cal.setQuery(refundQuery(corpId, r1, r3));
        // Ticked mode with r1 and r3: r3 is not pending, so only r1 counts, total 10.00 and count
        // 1.
        RefundCalDto ticked = payRefundAuditService.calRefund(cal);
        assertEquals(0, new BigDecimal("10").compareTo(ticked.getTotalAmount()));
        assertEquals(1, ticked.getCount());
        cal.setSelectMode(1);
        cal.setQuery(refundQuery(corpId));
        // Mode 1 covers every pending header of the query: 10+5+1+2 = 18 over four rows, with r3
        // left out.
        RefundCalDto all = payRefundAuditService.calRefund(cal);
        assertEquals(0, new BigDecimal("18").compareTo(all.getTotalAmount()));
        assertEquals(4, all.getCount());
        cal.setSelectMode(2);
        RefundListReq page = refundQuery(corpId);
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(2);
        page.setPageDto(pageDto);
        cal.setQuery(page);
        // Mode 2 covers only the current page of two rows; the only two pending amounts that sum
        // to 3 are r4 (1.00) and r5 (2.00), so page one holds those.
        RefundCalDto currentPage = payRefundAuditService.calRefund(cal);
        assertEquals(0, new BigDecimal("3").compareTo(currentPage.getTotalAmount()));
        assertEquals(2, currentPage.getCount());

        // User id below 10^9 that changes each run; the code is requested for this id and then
        // checked against it.
        Long userId = System.nanoTime() % 1000000000L;
        String code = smsCode(corpId, userId, "13800138000");
        // Picks a six-digit value certain to differ from the real code.
        String wrong = "000000".equals(code) ? "111111" : "000000";
        // A wrong code raises IllegalArgumentException and leaves r1 pending at -1.
        assertThrows(IllegalArgumentException.class,
            () -> payRefundAuditService.manualRefund(refundReq(corpId, "同意", wrong, r1, r3), userId));
        assertEquals(-1, refundStatus(r1));
        // With the right code r1 moves to 10 and r3 keeps 2, and one batch row for the corp
        // records r1's 10.00 and the remark.
        payRefundAuditService.manualRefund(refundReq(corpId, "同意退款", code, r1, r3), userId);
        assertEquals(10, refundStatus(r1));
        assertEquals(2, refundStatus(r3));
        PayBizRefundBatch batch = payBizRefundBatchMapper.selectOne(new LambdaQueryWrapper<PayBizRefundBatch>()
            .eq(PayBizRefundBatch::getCorpId, corpId));
        assertEquals(0, new BigDecimal("10").compareTo(batch.getTotalRefundAmount()));
        assertEquals("同意退款", batch.getRemark());
        // The approval callback carries r1 in an event that starts with "/event ".
        List<String> events = events(1);
        assertTrue(events.get(0).startsWith("/event ") && events.get(0).contains(r1), events.toString());

        // Reject and mark need no verify code; reject skips r3 as well, and each action emits an
        // event for its own row.
        payRefundAuditService.rejectRefund(refundReq(corpId, "驳回", null, r2, r3), userId);
        assertEquals(-2, refundStatus(r2));
        assertEquals(2, refundStatus(r3));
        payRefundAuditService.markRefund(refundReq(corpId, "线下已退", null, r4), userId);
        assertEquals(-3, refundStatus(r4));
        events = events(2);
        assertTrue(events.stream().anyMatch(e -> e.contains(r2)) && events.stream().anyMatch(e -> e.contains(r4)),
            events.toString());

        // Only approval makes a batch: after reject and mark the corp still has just the batch
        // from manualRefund, and its detail lists r1 alone.
        RefundBatchQuery batchQuery = new RefundBatchQuery();
        batchQuery.setCorpId(corpId);
        batchQuery.setPageDto(new PageDto());
        RefundBatchQueryResp batches = payRefundAuditService.refundBatchList(batchQuery);
        assertEquals(1, batches.getList().size());
        assertEquals(batch.getBatchNum(), batches.getList().get(0).getBatchNum());
        RefundDetailQuery detailQuery = new RefundDetailQuery();
        detailQuery.setCropId(corpId);
        detailQuery.setRefundBatchNum(batch.getBatchNum());
        RefundDetailQueryResp detail = payRefundAuditService.refundBatchDetail(detailQuery);
        assertEquals(1, detail.getList().size());
        assertEquals(r1, detail.getList().get(0).getBizRefundNum());

        AuditResultReq resultReq = new AuditResultReq();
        resultReq.setBizRefundNums(Lists.newArrayList(r1));
        // The audit result for r1 reports the approval remark.
        List<AuditResult> results = payRefundAuditService.queryAuditResult(resultReq);
        assertEquals(1, results.size());
        assertEquals("同意退款", results.get(0).getRemark());
    }

    @Test
    void verifyCodeByWeCom() {
        String corpId = "wc" + uid;
        Long userId = System.nanoTime() % 1000000000L;
        // With a WeCom user id and no mobile the code goes through ScrmRemindService: no new SMS,
        // and one recorded message of corpId, WeCom user id and a text with a six-digit code valid
        // for ten minutes.
        int smsBefore = sms.getMessages().size();
        int before = scrmRemindService.getSentMessages().size();
        payRefundAuditService.sendVerifyCode(corpId, userId, "wework" + uid, null);
        assertEquals(smsBefore, sms.getMessages().size());
        String[] message = scrmRemindService.getSentMessages().get(before);
        assertEquals(corpId, message[0]);
        assertEquals("wework" + uid, message[1]);
        assertTrue(message[2].matches("您的退款打款验证码为：\\d{6},请在10分钟之内使用"), message[2]);
    }

    /**
     * SCRM-side request that selects rows by requestId (selectMode 0) within corpId; the operator
     * id travels inside the request.
     */
    private ManualTransReq transReq(String corpId, Long operatorId, String code, String remark, String... requestIds) {
        ManualTransReq req = new ManualTransReq();
        TransListQueryReq query = new TransListQueryReq();
        query.setCorpId(corpId);
        query.setSelectedRequestId(Lists.newArrayList(requestIds));
        req.setQuery(query);
        req.setSelectMode(0);
        req.setOperatorId(operatorId);
        req.setSmsVerify(code);
        req.setRemark(remark);
        return req;
    }

    @Test
    void transAudit() throws Exception {
        String corpId = "tcorp" + uid;
        String appId = "ta" + uid;
        app(corpId, appId, 2, base());
        String t1 = "t1" + uid, t2 = "t2" + uid, t3 = "t3" + uid, t4 = "t4" + uid;
        trans(appId, t1, "8.00", -1, 1);
        trans(appId, t2, "4.00", -1, 1);
        trans(appId, t3, "2.00", -1, 1);
        // t4 is at status 2, outside the pending set, so approve and reject below must skip it.
        trans(appId, t4, "1.00", 2, 1);

        TransListQueryReq query = new TransListQueryReq();
        query.setCorpId(corpId);
        TransListQueryResp list = payTransAuditService.queryList(query);
        assertEquals(4, list.getList().size());
        // receiveAccount is the recAccNo taken from the stored account JSON.
        assertEquals("payee@example.com", list.getList().get(0).getReceiveAccount());

        TransListCalReq cal = new TransListCalReq();
        // Only the query part of the request is used here, so the code "x" plays no part:
        // 8.00+4.00 = 12 over two rows.
        cal.setQuery(transReq(corpId, 1L, "x", null, t1, t2).getQuery());
        TransCalDto calDto = payTransAuditService.queryCal(cal);
        assertEquals(0, new BigDecimal("12").compareTo(calDto.getTotalAmount()));
        assertEquals(2, calDto.getCount());

        Long userId = System.nanoTime() % 1000000000L;
        String code = smsCode(corpId, userId, "13900139000");
        // Approval moves t1 to 0 and leaves t4 at 2; its event carries t1's bizTransNum.
        payTransAuditService.submitTrans(transReq(corpId, userId, code, "同意打款", t1, t4));
        assertEquals(0, transStatus(t1));
        assertEquals(2, transStatus(t4));
        List<String> events = events(1);
        assertTrue(events.get(0).startsWith("/event ") && events.get(0).contains("b" + t1), events.toString());
        // Reject gives -2 and mark gives -3, both without a code, and t4 still stays at 2.
        payTransAuditService.rejectTrans(transReq(corpId, userId, null, "驳回", t2, t4));
        assertEquals(-2, transStatus(t2));
        assertEquals(2, transStatus(t4));
        payTransAuditService.markTrans(transReq(corpId, userId, null, "线下已付", t3));
        assertEquals(-3, transStatus(t3));
        events = events(2);
        assertTrue(events.stream().anyMatch(e -> e.contains("b" + t2)) && events.stream().anyMatch(e -> e.contains("b" + t3)),
            events.toString());

        TransBatchListQuery batchQuery = new TransBatchListQuery();
        batchQuery.setCorpId(corpId);
        batchQuery.setPageDto(new PageDto());
        // One batch for the corp, made by submitTrans; its items are t1 alone, each tagged with
        // that batch number.
        TransBatchListQueryResp batches = payTransAuditService.queryTransBatchList(batchQuery);
        assertEquals(1, batches.getList().size());
        String batchNum = batches.getList().get(0).getBatchNum();
        TransBatchItemQuery itemQuery = new TransBatchItemQuery();
        itemQuery.setCorpId(corpId);
        itemQuery.setTransBatchNum(batchNum);
        TransBatchItemQueryResp items = payTransAuditService.queryTransBatchItems(itemQuery);
        assertEquals(Collections.singletonList(t1),
            items.getList().stream().map(TransItemDto::getRequestId).collect(Collectors.toList()));
        assertEquals(batchNum, items.getList().get(0).getBatchNum());
    }

    /**
     * Manager-side request types: same shape as transReq but with no corpId or operatorId, as the
     * tests that call it set the user through LoginUtils instead.
     */
    private cn.mirevo.pay.manager.payapp.dto.ManualTransReq managerReq(String code, String remark, String... requestIds) {
        cn.mirevo.pay.manager.payapp.dto.ManualTransReq req = new cn.mirevo.pay.manager.payapp.dto.ManualTransReq();
        cn.mirevo.pay.dao.dto.TransListQueryReq query = new cn.mirevo.pay.dao.dto.TransListQueryReq();
        query.setSelectedRequestId(Lists.newArrayList(requestIds));
        req.setQuery(query);
        req.setSelectMode(0);
        req.setSmsVerify(code);
        req.setRemark(remark);
        return req;
    }

    @Test
    void managerTrans() throws Exception {
        String corpId = "mcorp" + uid;
        String appId = "ma" + uid;
        app(corpId, appId, 2, base());
        String t1 = "m1" + uid, t2 = "m2" + uid, t3 = "m3" + uid;
        // sourceType 0 rows, the kind the manager service lists in these tests.
        trans(appId, t1, "6.00", -1, 0);
        trans(appId, t2, "3.00", -1, 0);
        trans(appId, t3, "1.50", -1, 0);
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(System.nanoTime() % 1000000000L);
        user.setCorpId(corpId);
        // The current user gives TransServcie its corp and user id; finally clears it so later
        // tests run without a login.
        LoginUtils.setCurrentUser(user);
        try {
            // An empty query still returns all three rows of the logged-in corp.
            List<TransItemDto> list = transService.queryList(new cn.mirevo.pay.dao.dto.TransListQueryReq());
            assertEquals(3, list.size());
            cn.mirevo.pay.manager.payapp.dto.TransListCalReq calReq = new cn.mirevo.pay.manager.payapp.dto.TransListCalReq();
            calReq.setQuery(managerReq(null, null, t1, t2).getQuery());
            cn.mirevo.pay.manager.payapp.dto.TransCalDto cal = transService.queryCal(calReq);
            // 6.00+3.00 = 9 over t1 and t2.
            assertEquals(0, new BigDecimal("9").compareTo(cal.getTotalAmount()));
            assertEquals(2, cal.getCount());

            // The code is requested for the same user id that is set as the current user.
            String code = smsCode(corpId, user.getId(), "13700137000");
            transService.submitTrans(managerReq(code, "同意", t1));
            assertEquals(0, transStatus(t1));
            transService.rejectTrans(managerReq(null, "驳回", t2));
            assertEquals(-2, transStatus(t2));
            transService.markTrans(managerReq(null, "已付", t3));
            assertEquals(-3, transStatus(t3));
            // Three events, one per action, each containing that row's bizTransNum.
            List<String> events = events(3);
            for (String t : new String[] {t1, t2, t3}) {
                assertTrue(events.stream().anyMatch(e -> e.startsWith("/event ") && e.contains("b" + t)), events.toString());
            }
        } finally {
            LoginUtils.setCurrentUser(null);
        }
    }

    /** 微信商户mchId及其应用appId的商户配置和商户应用配置 */
    private PayMchAppConfig mchApp(String mchId, String appId) {
        // Weixin merchant config (type 1) plus one app config under it, linked by mchId; bound
        // channel types are checked against the returned app config's id.
        PayMchConfig mch = new PayMchConfig();
        mch.setNum("mn" + mchId);
        mch.setMchId(mchId);
        mch.setName("商户" + mchId);
        mch.setChannelCode("weixin");
        mch.setType(1);
        mch.setChannelConfig("{\"mchId\":\"" + mchId + "\",\"key\":\"k\"}");
        payMchConfigMapper.insert(mch);
        PayMchAppConfig mchApp = new PayMchAppConfig();
        mchApp.setChannelCode("weixin");
        mchApp.setMchId(mchId);
        mchApp.setAppId(appId);
        mchApp.setType(1);
        mchApp.setConfig("{\"appId\":\"" + appId + "\"}");
        payMchAppConfigMapper.insert(mchApp);
        return mchApp;
    }

    private static void login(String corpId) {
        CurrentUserInfo user = new CurrentUserInfo();
        // Id 5 matches the operator id passed to bind and del in these tests.
        user.setId(5L);
        user.setCorpId(corpId);
        LoginUtils.setCurrentUser(user);
    }

    /** 商户mchId的应用appId; mode 1 另有服务商providerMchId及其应用"wx"+providerMchId */
    private static PayAppConfigReq appConfigReq(int mode, String mchId, String appId, String providerMchId, Integer... types) {
        // When a provider is given, providerAppId becomes "wx"+providerMchId, the app id that
        // mchApp creates for the provider in providerConfigBesideSelfConfigOfTheSameMerchant.
        PayAppConfigReq req = new PayAppConfigReq();
        req.setChannelCode("weixin");
        req.setMode(mode);
        req.setMchId(mchId);
        req.setProviderMchId(providerMchId);
        ChannelTypeConfigDto bind = new ChannelTypeConfigDto();
        bind.setAppId(appId);
        bind.setProviderAppId(providerMchId == null ? null : "wx" + providerMchId);
        bind.setChannelTypes(Lists.newArrayList(types));
        req.setAppBind(Lists.newArrayList(bind));
        return req;
    }

    private static PayAppConfigQuery weixin() {
        PayAppConfigQuery query = new PayAppConfigQuery();
        query.setChannelCode("weixin");
        return query;
    }

    private List<PayAppChannelType> channelTypes(String appId) {
        // Counts only rows with isDeleted 0, so a deleted binding no longer shows here.
        return payAppChannelTypeMapper.selectList(new LambdaQueryWrapper<PayAppChannelType>()
            .eq(PayAppChannelType::getAppId, appId).eq(PayAppChannelType::getIsDeleted, 0L));
    }

    @Test
    void appConfigBinding() {
        String corpId = "acorp" + uid;
        String appId = "ac" + uid;
        app(corpId, appId, 1, base());
        PayMchAppConfig mchApp = mchApp("mch" + uid, "wx" + uid);
        login(corpId);
        try {
            PayAppConfigReq req = appConfigReq(0, "mch" + uid, "wx" + uid, null, 4);
            ChannelTypeConfigDto bind = req.getAppBind().get(0);
            // The first bind has no num, so it creates a new config.
            payAppConfigService.bind(Lists.newArrayList(req), 5L);

            PayAppConfigQuery query = weixin();
            List<PayAppConfigResp> configs = payAppConfigService.queryAppConfig(query);
            assertEquals(1, configs.size());
            PayAppConfigResp config = configs.get(0);
            assertEquals("mch" + uid, config.getMchId());
            assertEquals(Lists.newArrayList(4), config.getAppBind().stream()
                .flatMap(a -> a.getChannelTypes().stream()).collect(Collectors.toList()));

            // Setting num from the query result makes the next bind update that config, raising
            // the live channel types from one to two, both tied to the merchant app config.
            req.setNum(config.getNum());
            bind.setChannelTypes(Lists.newArrayList(4, 5));
            payAppConfigService.bind(Lists.newArrayList(req), 5L);
            List<PayAppChannelType> types = channelTypes(appId);
            assertEquals(2, types.size());
            assertTrue(types.stream().allMatch(t -> mchApp.getId().equals(t.getMchAppConfigId())));

            AppConfigDelReq del = new AppConfigDelReq();
            del.setNum(config.getNum());
            // Delete by num leaves no config in the query and no live PayAppConfig row for appId.
            payAppConfigService.del(del, 5L);
            assertTrue(payAppConfigService.queryAppConfig(query).isEmpty());
            assertEquals(0, payAppConfigMapper.selectCount(new LambdaQueryWrapper<PayAppConfig>()
                .eq(PayAppConfig::getAppId, appId).eq(PayAppConfig::getIsDeleted, 0L)));
        } finally {
            LoginUtils.setCurrentUser(null);
        }
    }

    @Test
    void providerConfigBesideSelfConfigOfTheSameMerchant() {
        String corpId = "pcorp" + uid;
        String appId = "pc" + uid;
        app(corpId, appId, 1, base());
        mchApp("m" + uid, "wxm" + uid);
        mchApp("sp" + uid, "wxsp" + uid);
        login(corpId);
        try {
            // A self config (mode 0, type 4) and a provider config (mode 1, type 1) for the same
            // merchant can both exist; only binding the same provider config a second time is
            // rejected.
            payAppConfigService.bind(Lists.newArrayList(appConfigReq(0, "m" + uid, "wxm" + uid, null, 4)), 5L);
            PayAppConfigReq provider = appConfigReq(1, "m" + uid, "wxm" + uid, "sp" + uid, 1);
            payAppConfigService.bind(Lists.newArrayList(provider), 5L);
            // 同一商户与服务商的配置已存在
            assertThrows(BusinessException.class, () -> payAppConfigService.bind(Lists.newArrayList(provider), 5L));
            List<PayAppConfigResp> configs = payAppConfigService.queryAppConfig(weixin());
            assertEquals(2, configs.size());
            // 删自己商户的配置, 服务商配置的支付方式留着
            AppConfigDelReq del = new AppConfigDelReq();
            // Picks the mode-0 config; the check below then needs exactly [1] left, so type 4 must
            // go with it.
            del.setNum(configs.stream().filter(c -> c.getMode() == 0).findFirst().get().getNum());
            payAppConfigService.del(del, 5L);
            assertEquals(Collections.singletonList(1),
                channelTypes(appId).stream().map(PayAppChannelType::getChannelType).collect(Collectors.toList()));
        } finally {
            LoginUtils.setCurrentUser(null);
        }
    }

    @Test
    void appConfigOfMerchantWithoutMerchantConfig() {
        String corpId = "ucorp" + uid;
        String appId = "uc" + uid;
        app(corpId, appId, 1, base());
        login(corpId);
        try {
            // No merchant config row exists for "none"+uid, yet bind succeeds; the query reports
            // mchId as an empty string and the channel types as the set {4}.
            payAppConfigService.bind(Lists.newArrayList(appConfigReq(0, "none" + uid, "wxnone" + uid, null, 4)), 5L);
            List<PayAppConfigResp> configs = payAppConfigService.queryAppConfig(weixin());
            assertEquals("", configs.get(0).getMchId());
            assertEquals(Collections.singleton(4), configs.get(0).getAppBind().get(0).getChannelTypes());

            AppConfigDelReq del = new AppConfigDelReq();
            del.setNum(configs.get(0).getNum());
            // Delete still removes the channel-type row even without a merchant config.
            payAppConfigService.del(del, 5L);
            assertTrue(channelTypes(appId).isEmpty());
        } finally {
            LoginUtils.setCurrentUser(null);
        }
    }

    @Test
    void transWithoutReceiverAccountIsListed() {
        String corpId = "ncorp" + uid;
        String appId = "na" + uid;
        app(corpId, appId, 2, base());
        // One row of each sourceType, so both the SCRM list (type 1) and the manager list (type 0)
        // have a row to show.
        for (int sourceType = 0; sourceType <= 1; sourceType++) {
            PayTrans trans = trans(appId, "n" + sourceType + uid, "1.00", -1, sourceType);
            // trans() always writes account JSON, so the blank value is set afterwards through
            // updateById.
            trans.setRevAccountInfo("");
            payTransMapper.updateById(trans);
        }
        TransListQueryReq query = new TransListQueryReq();
        query.setCorpId(corpId);
        // Blank account info yields a null receiveAccount rather than an error.
        assertNull(payTransAuditService.queryList(query).getList().get(0).getReceiveAccount());
        login(corpId);
        try {
            assertNull(transService.queryList(new cn.mirevo.pay.dao.dto.TransListQueryReq()).get(0).getReceiveAccount());
        } finally {
            LoginUtils.setCurrentUser(null);
        }
    }
}
