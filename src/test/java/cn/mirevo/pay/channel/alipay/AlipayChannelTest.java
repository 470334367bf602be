/*
 * Exercises the Alipay channels end to end inside a Spring Boot context on fixed port 18180,
 * against a local gateway on port 18190 that is started once for the class and that
 * pay.alipay.gateway points to. Before each test, the three certificate files for the Alipay app
 * id are stored if absent, and a merchant config and a merchant-app config are inserted. Their
 * JSON is merged into channelConfig, which the builder helpers copy into every channel command.
 * Tests place orders through PayChannelContext and record them through PayTransactionService. They
 * then trigger state changes by POSTing to the gateway's /stub endpoints and assert on database
 * rows, channel queries and the messages a local merchant receiver collects.
 */
package cn.mirevo.pay.channel.alipay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.BusinessTestSupport;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.request.RefundOrderReq;
import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.dto.response.RefundOrderResp;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.service.PayStatusCompensateService;
import cn.mirevo.pay.business.service.PayRefundService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.common.enums.CertBizType;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.entity.PayEvent;
import cn.mirevo.pay.dao.entity.PayMchAppConfig;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayProviderAppRelateConfig;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayCertMapper;
import cn.mirevo.pay.dao.mapper.PayEventMapper;
import cn.mirevo.pay.dao.mapper.PayMchAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayProviderAppRelateConfigMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.notification.HttpRequestContext;
import cn.mirevo.pay.notification.NotificationChannelResult;
import cn.mirevo.pay.notification.OrderCallBackData;
import cn.mirevo.pay.notification.RefundCallBackData;
import cn.mirevo.pay.order.OrderCancelCommand;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundCommand;
import cn.mirevo.pay.refund.RefundQueryCommand;
import cn.mirevo.pay.trans.TransChannelResult;
import cn.mirevo.pay.trans.TransCommand;
import cn.mirevo.pay.trans.TransQueryCommand;
import cn.mirevo.pay.web.boot.StartUpRunner;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;

import stub.alipay.AlipayGatewayStub;

/**
 * server.port must equal the port in pay.notify.host, because notification URLs are built from
 * that host and the gateway on 18190 calls them back. Class-level DirtiesContext closes this
 * context after the class, so no later test class reuses a context bound to these fixed ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"server.port=18180",
        "pay.notify.host=http://127.0.0.1:18180", "pay.alipay.gateway=http://127.0.0.1:18190/gateway.do", "pay.job.period=300"})
@DirtiesContext
class AlipayChannelTest extends BusinessTestSupport {

    // The same digits appear in the certificate and private-key file names used in merchant(), so
    // changing this value means renaming those files too.
    private static final String ALIPAY_APP_ID = "2021000000000001";
    // Relative path, resolved against the working directory when the tests run; both the gateway
    // and the merchant setup read their key material from here.
    private static final Path CERTS = Paths.get("stubs/alipay");
    // Static because it is created and stopped by the static @BeforeAll and @AfterAll methods, so
    // one gateway serves every test in the class.
    private static AlipayGatewayStub gateway;

    @Autowired
    private PayChannelContext payChannelContext;
    @Autowired
    private PayTransactionService payTransactionService;
    @Autowired
    private PayStatusCompensateService payStatusCompensateService;
    @Autowired
    private PayCertMapper payCertMapper;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayMchAppConfigMapper payMchAppConfigMapper;
    @Autowired
    private PayAppConfigMapper payAppConfigMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;
    @Autowired
    private PayProviderAppRelateConfigMapper providerAppRelateConfigMapper;
    @Autowired
    private StartUpRunner startUpRunner;
    @Autowired
    private PayRefundService payRefundService;
    @Autowired
    private PayEventMapper payEventMapper;

    // Built from the inherited uid, like every order, refund and transfer number below, so rows of
    // different tests stay apart as far as uid differs between them.
    private final String appId = "app" + uid;
    private PayMchConfig mchConfig;
    private PayMchAppConfig mchAppConfig;
    // Merged JSON of the merchant's channel config and the app config, filled by merchant(); any
    // command built before that method has run would carry null here.
    private String channelConfig;

    @BeforeAll
    static void startGateway() {
        // Port 18190 must match the pay.alipay.gateway property and every hard-coded /stub URL in
        // the tests; the gateway is started before any test posts to it.
        gateway = new AlipayGatewayStub(18190, CERTS);
        gateway.start();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    // Inserts the certificate only when no row with the same bizId and file name exists.
    // merchant() calls this for every test, so on the second test the count is 1 and nothing is
    // added, leaving one row per pair. The blob is the raw file bytes; a missing file throws and
    // fails the test.
    private void cert(String bizId, String fileName) throws Exception {
        if (payCertMapper.selectCount(new LambdaQueryWrapper<PayCert>().eq(PayCert::getBizId, bizId)
                .eq(PayCert::getFileName, fileName)) > 0) {
            return;
        }
        PayCert cert = new PayCert();
        cert.setBizType(CertBizType.APP_ID.getValue());
        cert.setBizId(bizId);
        cert.setChannelCode("alipay");
        cert.setFileName(fileName);
        cert.setCertBlob(Files.readAllBytes(CERTS.resolve(fileName)));
        payCertMapper.insert(cert);
    }

    @BeforeEach
    void merchant() throws Exception {
        // These three file names are the same ones referenced below by appCertPath, publicCertPath
        // and rootCertPath, all stored under the shared Alipay app id.
        for (String name : new String[] {"appCertPublicKey_2021000000000001.crt", "alipayCertPublicKey_RSA2.crt", "alipayRootCert.crt"}) {
            cert(ALIPAY_APP_ID, name);
        }
        // A fresh merchant row per test; its mchId is also written into the channelConfig JSON, so
        // the column and the JSON carry the same value.
        mchConfig = new PayMchConfig();
        mchConfig.setNum("mc" + uid);
        mchConfig.setMchId("2088" + uid);
        mchConfig.setChannelCode("alipay");
        mchConfig.setChannelConfig("{\"mchId\":\"2088" + uid + "\"}");
        payMchConfigMapper.insert(mchConfig);
        JSONObject config = new JSONObject();
        config.put("appId", ALIPAY_APP_ID);
        config.put("callType", 2);
        // The key file is read as text and trimmed so a trailing newline in the file does not
        // become part of the key string.
        config.put("APP_PRIVATE_KEY", new String(Files.readAllBytes(CERTS.resolve("app_private_key_2021000000000001.txt")), StandardCharsets.UTF_8).trim());
        config.put("appCertPath", "appCertPublicKey_2021000000000001.crt");
        config.put("publicCertPath", "alipayCertPublicKey_RSA2.crt");
        config.put("rootCertPath", "alipayRootCert.crt");
        mchAppConfig = new PayMchAppConfig();
        mchAppConfig.setChannelCode("alipay");
        mchAppConfig.setMchId(mchConfig.getMchId());
        mchAppConfig.setAppId(ALIPAY_APP_ID);
        mchAppConfig.setType(4);
        mchAppConfig.setConfig(config.toJSONString());
        payMchAppConfigMapper.insert(mchAppConfig);
        // putAll lets app-config keys override merchant keys on collision. Here the key sets
        // differ, so the result is {"mchId":"2088"+uid} plus appId, callType, the private key and
        // the three certificate paths.
        JSONObject merged = JSONObject.parseObject(mchConfig.getChannelConfig());
        merged.putAll(config);
        channelConfig = merged.toJSONString();
    }

    // Sends a POST with an empty body, because closing the output stream without writing sends
    // zero bytes, and returns the response as UTF-8 text. getInputStream throws on an HTTP error
    // status, so a failing stub call fails the calling test rather than returning text.
    private static String post(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // Every order built here totals 10.00 with a 10-minute timeout. The order uses the ids of the
    // merchant rows inserted by merchant(), so it must only be called after that setup has run.
    private OrderCommand orderCommand(String orderNum, int channelType) {
        OrderCommand command = new OrderCommand();
        command.setOrderNum(orderNum);
        command.setChannelType(channelType);
        command.setSubject("课程" + orderNum);
        command.setTotalAmount(new BigDecimal("10.00"));
        command.setTimeoutMinute(10);
        command.setChannelConfig(channelConfig);
        command.setMchConfigId(mchConfig.getId());
        command.setMchAppConfigId(mchAppConfig.getId());
        command.setExtraParams(ImmutableMap.of("return_url", "https://shop.example/paid"));
        return command;
    }

    /**
     * 渠道下单并记录订单,如同下单服务
     */
    private OrderChannelResult<?> order(String orderNum, int channelType) {
        // The assertion message carries the channel's third-party message, so a refused order
        // shows the gateway's reason. The business order number is "bo" followed by the order
        // number.
        OrderCommand command = orderCommand(orderNum, channelType);
        OrderChannelResult<?> result = payChannelContext.getChannel(channelType).order(command);
        assertTrue(result.isSuccess(), result.getThirdPartMsg());
        record(command, result, "bo" + orderNum);
        return result;
    }

    // Stores the channel result the way the order service would, then reloads the PayOrder by
    // number and sets appId on it. The request built here does not set an app id, and later checks
    // depend on the stored one, such as the notification's appId in notificationsInTheBody.
    private void record(OrderCommand command, OrderChannelResult<?> result, String bizOrderNum) {
        String orderNum = command.getOrderNum();
        int channelType = command.getChannelType();
        OrderRequest request = new OrderRequest();
        request.setRequestId("req" + orderNum);
        request.setChannelType(channelType);
        request.setTotalAmount("1000");
        request.setCorpAppChannelNum("none");
        OrderHeaderDto headerDto = new OrderHeaderDto();
        headerDto.setBizOrderNum(bizOrderNum);
        headerDto.setAmount("1000");
        request.setOrderHeaderDto(headerDto);
        // handleOrderChannelResultWithTransaction must report success. A failure here means
        // nothing was stored, and the queryByOrderNum below would then return no row.
        assertTrue(payTransactionService.handleOrderChannelResultWithTransaction(result, command, request).isSuccess());
        PayOrder payOrder = payOrderMapper.queryByOrderNum(orderNum);
        payOrder.setAppId(appId);
        payOrderMapper.updateById(payOrder);
    }

    // Fills the channel type and the shared channelConfig on any BaseCommand subtype and returns
    // the same object, so query, refund and cancel commands can be built in one expression.
    private <T extends cn.mirevo.pay.core.BaseCommand> T config(T command, int channelType) {
        command.setChannelType(channelType);
        command.setChannelConfig(channelConfig);
        return command;
    }

    @Test
    void payQueryNotifyRefundAndClose() throws Exception {
        // Messages the merchant receiver gets are put on this queue; they are checked later by
        // prefix such as "/order ".
        BlockingQueue<String> posted = queue();
        HttpServer merchant = receiver(posted);
        try {
            // Registers the app with a callback address pointing at the local receiver's actual
            // port, so merchant notifications for this app land in the queue above.
            app("corp" + uid, appId, 2, "http://127.0.0.1:" + merchant.getAddress().getPort());
            OrderChannelResult<?> precreate = order("zfq" + uid, 7);
            // A channel-type 7 order returns a jump URL under the gateway's /stub/qr/ path rather
            // than a payload to render.
            assertTrue(precreate.getJumpUrl().contains("/stub/qr/"));
            OrderQueryCommand query = config(new OrderQueryCommand(), 7);
            query.setOrderNum("zfq" + uid);
            // Before anything is paid, the channel query must still report UNPAID; the same query
            // object is reused after payment and again for the APP order.
            assertEquals(OrderStatus.UNPAID, payChannelContext.getChannel(7).queryOrder(query).getOrderStatus());

            // 买家付款,支付宝回调 /notification/alipay
            assertEquals("success", post("http://127.0.0.1:18190/stub/pay?out_trade_no=zfq" + uid));
            // The database is read as soon as post returns, with no waiting. This relies on the
            // gateway finishing its callback to /notification/alipay before it answers "success".
            PayOrder paid = payOrderMapper.queryByOrderNum("zfq" + uid);
            assertEquals(OrderStatus.PAID.getValue(), paid.getStatus());
            assertEquals(OrderStatus.PAID.getValue(), payOrderHeaderMapper.selectById(paid.getOrderHeaderId()).getStatus());
            // The merchant notification is sent asynchronously, so this waits up to 10 seconds. A
            // null poll result throws on startsWith and fails the test.
            assertTrue(posted.poll(10, TimeUnit.SECONDS).startsWith("/order "));
            assertEquals(OrderStatus.PAID, payChannelContext.getChannel(7).queryOrder(query).getOrderStatus());

            // A partial refund, 3.00 of the 10.00 paid, for the QR order.
            RefundCommand refund = config(new RefundCommand(), 7);
            refund.setOrderNum("zfq" + uid);
            refund.setRefundNum("tk" + uid);
            refund.setRefundAmount(new BigDecimal("3.00"));
            refund.setTotalAmount(new BigDecimal("10.00"));
            refund.setRefundReason("退课");
            assertTrue(payChannelContext.getChannel(7).refund(refund).isSuccess());
            RefundQueryCommand refundQuery = config(new RefundQueryCommand(), 7);
            refundQuery.setOrderNum("zfq" + uid);
            refundQuery.setRefundNum("tk" + uid);
            // The out order number comes from the stored paid order, so the refund query names the
            // gateway's trade as well as the local numbers.
            refundQuery.setOutOrderNum(paid.getOutOrderNum());
            assertEquals(RefundStatus.REFUND_SUCCESS, payChannelContext.getChannel(7).queryRefund(refundQuery).getRefundStatus());

            // APP支付和电脑网站支付
            assertTrue(((JSONObject) JSONObject.toJSON(order("zfa" + uid, 8).getData())).getString("body").contains("trade_no"));
            assertTrue(((JSONObject) JSONObject.toJSON(order("zfp" + uid, 10).getData())).getString("body").contains("<form"));

            // Closes the APP order at the channel. The reused query command was built for channel
            // type 7 but is sent to channel 8 with only its order number changed.
            OrderCancelCommand cancel = config(new OrderCancelCommand(), 8);
            cancel.setOrderNum("zfa" + uid);
            cancel.setOutOrderNum(payOrderMapper.queryByOrderNum("zfa" + uid).getOutOrderNum());
            assertTrue(payChannelContext.getChannel(8).cancel(cancel).isSuccess());
            query.setOrderNum("zfa" + uid);
            assertEquals(OrderStatus.CLOSED, payChannelContext.getChannel(8).queryOrder(query).getOrderStatus());
        } finally {
            // Stopping the receiver in finally frees its port even when an assertion above fails.
            merchant.stop(0);
        }
    }

    @Test
    void notificationWithBadSignatureChangesNothing() throws Exception {
        order("zfb" + uid, 7);
        // The sign value is not a valid signature over this form, so verification must reject it.
        String form = "notify_type=trade_status_sync&out_trade_no=zfb" + uid + "&trade_no=2026x&trade_status=TRADE_SUCCESS"
                + "&total_amount=10.00&app_id=" + ALIPAY_APP_ID + "&sign_type=RSA2&charset=UTF-8&sign=" + "AAAA";
        // Posts straight to the application's notification endpoint, bypassing the gateway, with a
        // URL-encoded form body.
        HttpURLConnection connection = (HttpURLConnection) URI.create("http://127.0.0.1:18180/notification/alipay").toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The handler must answer "fail" and leave the order UNPAID, so a rejected signature
        // changes no state.
        assertEquals("fail", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(OrderStatus.UNPAID.getValue(), payOrderMapper.queryByOrderNum("zfb" + uid).getStatus());
    }

    /**
     * 以请求体(不是表单参数)送来的支付宝回调,用网关的私钥签名
     */
    private NotificationChannelResult<?> notifyInBody(Map<String, String> notice) throws Exception {
        // Strips the PEM header and footer lines and all whitespace, leaving only the base64 key
        // text that rsaSign takes.
        String key = new String(Files.readAllBytes(CERTS.resolve("alipay_private_key.pem")), StandardCharsets.UTF_8)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        Map<String, String> signed = new HashMap<>(notice);
        // The sign content is computed from a copy of the unsigned notice, before "sign" is put
        // into the map that gets sent.
        signed.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(new HashMap<>(notice)), key, "UTF-8", "RSA2"));
        HttpRequestContext context = new HttpRequestContext();
        // Only values are URL-encoded, so an '&' or '=' inside a value, such as the subject in
        // notificationsInTheBody, survives the join. The context gets a body but no parameter map,
        // which is the case under test.
        context.setBody(signed.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&")));
        // Calls the notification handler directly rather than over HTTP, so its result object can
        // be inspected.
        return payChannelContext.getChannelNotification("alipay").notify(context);
    }

    @Test
    void notificationsInTheBody() throws Exception {
        order("zfy" + uid, 7);
        Map<String, String> notice = new HashMap<>(ImmutableMap.of("notify_type", "trade_status_sync", "out_trade_no", "zfy" + uid,
                "trade_status", "TRADE_SUCCESS", "total_amount", "10.00", "gmt_payment", "2024-05-01 10:00:00"));
        // The subject holds both '&' and '=', so the body parser is checked to URL-decode values
        // rather than split on them.
        notice.put("subject", "课程&a=b");
        NotificationChannelResult<?> paid = notifyInBody(notice);
        assertEquals("success", paid.getAck());
        assertEquals(appId, paid.getAppId());
        OrderCallBackData data = (OrderCallBackData) paid.getData();
        // The two statuses are joined into one string so a failure shows both at once: the order's
        // status before the callback and the gateway's trade status.
        assertEquals(OrderStatus.UNPAID + " TRADE_SUCCESS", data.getPreOrderStatus() + " " + data.getOutOrderStatus());

        // 退款通知
        PayRefund refund = new PayRefund();
        refund.setRefundNum("tky" + uid);
        refund.setStatus(RefundStatus.REFUNDING.getValue());
        payRefundMapper.insert(refund);
        // Adding refund_fee, out_biz_no and gmt_refund to the same notice turns it into a refund
        // notification. notifyInBody signs the extended map afresh, so the signature still
        // matches.
        notice.put("refund_fee", "3.00");
        notice.put("out_biz_no", "tky" + uid);
        notice.put("gmt_refund", "2024-05-02 10:00:00");
        assertEquals("tky" + uid, ((RefundCallBackData) notifyInBody(notice).getData()).getRefundNum());
    }

    // The account JSON is built by string concatenation, so identity must not contain quotes. In
    // the loop below, identityType is the transfer channel type value, and bizTransNum is "b" plus
    // transNum, as the event check in approvedTransfersAreSentAndSettledByTheJob expects.
    private TransCommand transCommand(String transNum, String identity, int identityType) {
        TransCommand command = new TransCommand();
        command.setAppId(appId);
        command.setChannelConfig(channelConfig);
        command.setTransNum(transNum);
        command.setBizTransNum("b" + transNum);
        command.setTransAmount(new BigDecimal("1.00"));
        command.setAccountInfo("{\"recAccNo\":\"" + identity + "\",\"identityType\":" + identityType + ",\"name\":\"张三\",\"accountType\":2,\"instName\":\"招商银行\"}");
        command.setRemark("退款转账");
        return command;
    }

    // Inserts the local DEALING transfer with the gateway's outTransNum, giving a later callback
    // or compensation run a local row to update.
    private PayTrans localTrans(String transNum, TransChannelResult result, int type) {
        PayTrans trans = new PayTrans();
        trans.setAppId(appId);
        trans.setTransNum(transNum);
        trans.setBizTransNum("b" + transNum);
        trans.setTransType(type);
        trans.setOutTransNum(result.getOutTransNum());
        trans.setTransAmount(new BigDecimal("1.00"));
        trans.setStatus(TransStatus.TRANS_STATUS_DEALING.getValue());
        payTransMapper.insert(trans);
        return trans;
    }

    /**
     * 转账用业务线的支付配置
     */
    private void transConfig() {
        // Uses the mchConfig and mchAppConfig created by merchant(), so it must run after that
        // setup. The channel-type row links this app to channel type 7 with those two config ids.
        PayAppConfig appConfig = new PayAppConfig();
        appConfig.setNum("ac" + uid);
        appConfig.setAppId(appId);
        appConfig.setChannelCode("alipay");
        appConfig.setMchConfigNum(mchConfig.getNum());
        payAppConfigMapper.insert(appConfig);
        PayAppChannelType channelType = new PayAppChannelType();
        channelType.setNum("ct" + uid);
        channelType.setAppId(appId);
        channelType.setChannelCode("alipay");
        channelType.setChannelType(7);
        channelType.setMchConfigId(mchConfig.getId());
        channelType.setMchAppConfigId(mchAppConfig.getId());
        payAppChannelTypeMapper.insert(channelType);
    }

    @Test
    void transfersTheirQueriesNotificationAndCompensation() throws Exception {
        transConfig();
        app("corp" + uid, appId, 1, "");

        // Each transfer type yields its own number, "zz" plus the type value plus uid, so the two
        // loop passes never share a transfer. Each transfer must start DEALING, and the follow-up
        // query must already report SUCC.
        for (PayTransChannelType type : new PayTransChannelType[] {PayTransChannelType.PAY_TRANS_TYPE_ALILY_TO_ALILY,
                PayTransChannelType.PAY_TRANS_TYPE_ALIPAY_TO_BANK}) {
            String transNum = "zz" + type.getValue() + uid;
            TransChannelResult result = payChannelContext.getPayTransChannel(type.getValue()).trans(transCommand(transNum, "buyer" + uid, type.getValue()));
            assertEquals(TransStatus.TRANS_STATUS_DEALING, result.getTransStatus());
            TransQueryCommand query = new TransQueryCommand();
            query.setChannelConfig(channelConfig);
            query.setTransNum(transNum);
            query.setOutTransNum(result.getOutTransNum());
            assertEquals(TransStatus.TRANS_STATUS_SUCC, payChannelContext.getPayTransChannel(type.getValue()).queryTrans(query).getTransStatus());
        }
        // Same command shape as above but with accountInfo removed; the channel must refuse it and
        // name the missing field in its message.
        TransCommand invalid = transCommand("zzx" + uid, "buyer" + uid, 1);
        invalid.setAccountInfo(null);
        TransChannelResult refused = payChannelContext.getPayTransChannel(1).trans(invalid);
        assertTrue(!refused.isSuccess() && refused.getThirdPartMsg().contains("accountInfo"));

        // 转账处理中,支付宝回调转账成功
        TransChannelResult dealing = payChannelContext.getPayTransChannel(1).trans(transCommand("zzd" + uid, "dealing" + uid, 1));
        // The local row is written before the gateway's transfer callback is triggered, so the
        // callback can find and settle it. The status is read right after post returns.
        PayTrans notified = localTrans("zzd" + uid, dealing, 1);
        assertEquals("success", post("http://127.0.0.1:18190/stub/trans?out_biz_no=zzd" + uid + "&status=SUCCESS"));
        assertEquals(TransStatus.TRANS_STATUS_SUCC.getValue(), payTransMapper.selectById(notified.getId()).getStatus());

        // 回调时本地还没有转账单:补偿查询后跟上支付宝的状态
        TransChannelResult missed = payChannelContext.getPayTransChannel(1).trans(transCommand("zzm" + uid, "dealing" + uid, 1));
        post("http://127.0.0.1:18190/stub/trans?out_biz_no=zzm" + uid + "&status=SUCCESS");
        PayTrans compensated = localTrans("zzm" + uid, missed, 1);
        payStatusCompensateService.compensateTrans(compensated);
        assertEquals(TransStatus.TRANS_STATUS_SUCC.getValue(), payTransMapper.selectById(compensated.getId()).getStatus());
    }

    // Skips queued messages until one starts with the path plus a space, so "/order" callbacks
    // ahead of a "/refund" do not break the check. With ["/order a", "/refund b"] and path
    // "/refund", it returns "/refund b". Each wait is 10 seconds, and it returns "" rather than
    // null once the queue stays empty.
    private static String poll(BlockingQueue<String> posted, String path) throws InterruptedException {
        for (String message = posted.poll(10, TimeUnit.SECONDS); message != null; message = posted.poll(10, TimeUnit.SECONDS)) {
            if (message.startsWith(path + " ")) {
                return message;
            }
        }
        return "";
    }

    @Test
    void approvedRefundsAreSplitSentAndSettledByTheJob() throws Exception {
        BlockingQueue<String> posted = queue();
        HttpServer merchant = receiver(posted);
        try {
            app("corp" + uid, appId, 2, "http://127.0.0.1:" + merchant.getAddress().getPort());
            // 一笔业务订单分两次支付,各10.00;退款15.00分到两笔支付上
            for (String orderNum : new String[] {"zfj" + uid, "zfh" + uid}) {
                OrderCommand command = orderCommand(orderNum, 7);
                record(command, payChannelContext.getChannel(7).order(command), "boj" + uid);
                post("http://127.0.0.1:18190/stub/pay?out_trade_no=" + orderNum);
            }
            // The 15.00 refund is larger than either single payment, so the job must split it
            // across both. The header is polled because the job runs asynchronously.
            PayRefundHeader header = approvedRefund(appId, "boj" + uid, "15.00", null);
            assertTrue(eventually(() -> payRefundHeaderMapper.selectById(header.getId()).getStatus() == RefundHeaderStatus.REFUND_SUCCESS.getValue()));
            // Amounts and statuses are sorted into one string, so the check does not depend on row
            // order. It expects 10.00 taken from one payment and 5.00 from the other, both with
            // the same status value.
            assertEquals("[2:10.00, 2:5.00]", payRefundMapper.queryByRefundHeaderId(header.getId()).stream()
                    .map(r -> r.getStatus() + ":" + r.getRefundAmount()).sorted().collect(Collectors.toList()).toString());
            assertTrue(poll(posted, "/refund").contains("brboj" + uid));
            RefundOrderReq req = new RefundOrderReq();
            req.setBizRefundNum("brboj" + uid);
            // The refund query for the business refund number must sum both parts, 10.00 + 5.00 =
            // 15.00, and list two details.
            RefundOrderResp refundOrder = payRefundService.queryRefundOrder(req).getData();
            assertEquals("15.00", refundOrder.getSuccessAmount());
            assertEquals(2, refundOrder.getRefundDetails().size());

            // 支付宝不认识的支付:退款失败,退款单失败,转为待审核的转账
            PayOrder unknown = order(appId, "bou" + uid, "5.00", OrderStatus.PAID);
            unknown.setMchConfigId(mchConfig.getId());
            unknown.setMchAppConfigId(mchAppConfig.getId());
            payOrderMapper.updateById(unknown);
            // This refund carries account details, and the test expects a transfer in AUDIT status
            // to be created from them once the refund fails.
            PayRefundHeader refused = approvedRefund(appId, "bou" + uid, "5.00", "{\"recAccNo\":\"buyer@example.com\",\"identityType\":1,\"name\":\"张三\"}");
            LambdaQueryWrapper<PayTrans> transOfRefund = new LambdaQueryWrapper<PayTrans>().eq(PayTrans::getRefundHeaderId, refused.getId());
            // The appearance of the transfer row is the signal that the job has finished with this
            // refund; the header, refund and transfer statuses are checked only after it.
            assertTrue(eventually(() -> payTransMapper.selectCount(transOfRefund) > 0));
            assertEquals(RefundHeaderStatus.REFUND_FAIL.getValue(), payRefundHeaderMapper.selectById(refused.getId()).getStatus());
            PayRefund failed = payRefundMapper.queryByRefundHeaderId(refused.getId()).get(0);
            assertEquals(RefundStatus.REFUND_FAILED.getValue(), failed.getStatus());
            assertEquals("ACQ.TRADE_NOT_EXIST", failed.getThirdErrCode());
            assertEquals(TransStatus.TRANS_STATUS_AUDIT.getValue(), payTransMapper.selectOne(transOfRefund).getStatus());

            // 没有可退的支付:退款单失败
            PayRefundHeader nothingPaid = approvedRefund(appId, "bon" + uid, "1.00", null);
            assertTrue(eventually(() -> payRefundHeaderMapper.selectById(nothingPaid.getId()).getStatus() == RefundHeaderStatus.REFUND_FAIL.getValue()));
        } finally {
            merchant.stop(0);
        }
    }

    @Test
    void approvedTransfersAreSentAndSettledByTheJob() throws Exception {
        BlockingQueue<String> posted = queue();
        HttpServer merchant = receiver(posted);
        try {
            transConfig();
            app("corp" + uid, appId, 2, "http://127.0.0.1:" + merchant.getAddress().getPort());
            // The two transfers differ only in their identities. The job must leave the "dealing"
            // one in DEALING and mark the "nobody" one FAILED, and the wait covers both.
            PayTrans dealing = approvedTrans(appId, PayTransChannelType.PAY_TRANS_TYPE_ALILY_TO_ALILY.getValue(), "zzj" + uid, "dealing" + uid, "退款转账");
            PayTrans nobody = approvedTrans(appId, PayTransChannelType.PAY_TRANS_TYPE_ALILY_TO_ALILY.getValue(), "zzn" + uid, "nobody" + uid, "退款转账");
            assertTrue(eventually(() -> TransStatus.TRANS_STATUS_DEALING.getValue().equals(payTransMapper.selectById(dealing.getId()).getStatus())
                    && TransStatus.TRANS_STATUS_FAILED.getValue().equals(payTransMapper.selectById(nobody.getId()).getStatus())));
            // A failed transfer must leave at least one event row, keyed by its business transfer
            // number "bzzn"+uid.
            assertTrue(payEventMapper.selectCount(new LambdaQueryWrapper<PayEvent>().eq(PayEvent::getBizTransNum, "bzzn" + uid)) > 0);
            // The gateway callback settles the DEALING transfer, which is read right after post
            // returns. The merchant's "/trans" message arrives asynchronously and is waited for
            // with poll.
            assertEquals("success", post("http://127.0.0.1:18190/stub/trans?out_biz_no=zzj" + uid + "&status=SUCCESS"));
            assertEquals(TransStatus.TRANS_STATUS_SUCC.getValue(), payTransMapper.selectById(dealing.getId()).getStatus());
            assertTrue(poll(posted, "/trans").contains("zzj" + uid));
        } finally {
            merchant.stop(0);
        }
    }

    @Test
    void compensationFollowsTheGateway() throws Exception {
        // Channel-type 7 order whose payment callback is triggered before record stores it.
        app("corp" + uid, appId, 1, "");
        // 支付成功的回调先于订单入库到达
        OrderCommand command = orderCommand("zfc" + uid, 7);
        OrderChannelResult<?> result = payChannelContext.getChannel(7).order(command);
        post("http://127.0.0.1:18190/stub/pay?out_trade_no=zfc" + uid);
        // The callback found no local order, so the stored order is still UNPAID. compensateOrder
        // must query the gateway and move it to PAID.
        record(command, result, "bozfc" + uid);
        PayOrder payOrder = payOrderMapper.queryByOrderNum("zfc" + uid);
        assertEquals(OrderStatus.UNPAID.getValue(), payOrder.getStatus());
        payStatusCompensateService.compensateOrder(payOrder);
        assertEquals(OrderStatus.PAID.getValue(), payOrderMapper.queryByOrderNum("zfc" + uid).getStatus());
        assertNotNull(result);

        // 退款在支付宝已成功
        RefundCommand refund = config(new RefundCommand(), 7);
        refund.setOrderNum("zfc" + uid);
        refund.setRefundNum("tkc" + uid);
        refund.setRefundAmount(new BigDecimal("10.00"));
        refund.setTotalAmount(new BigDecimal("10.00"));
        refund.setRefundReason("退课");
        refund.setOutOrderNum(payOrderMapper.queryByOrderNum("zfc" + uid).getOutOrderNum());
        // The full 10.00 is refunded at the gateway with the result ignored. The local header and
        // refund rows are inserted only afterwards, in REFUND_ING and REFUNDING states, so only
        // compensation can settle them.
        payChannelContext.getChannel(7).refund(refund);
        PayRefundHeader header = new PayRefundHeader();
        header.setBizOrderNum("bozfc" + uid);
        header.setBizRefundNum("brc" + uid);
        header.setTotalAmount(new BigDecimal("10.00"));
        header.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
        payRefundHeaderMapper.insert(header);
        PayRefund payRefund = new PayRefund();
        payRefund.setRefundHeaderId(header.getId());
        payRefund.setOrderNum("zfc" + uid);
        payRefund.setRefundNum("tkc" + uid);
        payRefund.setRefundAmount(new BigDecimal("10.00"));
        payRefund.setStatus(RefundStatus.REFUNDING.getValue());
        payRefund.setMchConfigId(mchConfig.getId());
        payRefund.setMchAppConfigId(mchAppConfig.getId());
        payRefundMapper.insert(payRefund);
        // compensateRefund must bring both the refund row and its header to success, showing that
        // it updates the header as well as the refund.
        payStatusCompensateService.compensateRefund(payRefund);
        assertEquals(RefundStatus.REFUND_SUCCESS.getValue(), payRefundMapper.queryByRefundNum("tkc" + uid).getStatus());
        assertEquals(RefundHeaderStatus.REFUND_SUCCESS.getValue(), payRefundHeaderMapper.selectById(header.getId()).getStatus());

        // 订单在支付宝已关闭
        order("zfk" + uid, 7);
        OrderCancelCommand cancel = config(new OrderCancelCommand(), 7);
        cancel.setOrderNum("zfk" + uid);
        // The order is closed at the gateway only, with the result ignored. The stored order stays
        // open until compensateCloseOrder queries the gateway and marks it CLOSED.
        payChannelContext.getChannel(7).cancel(cancel);
        payStatusCompensateService.compensateCloseOrder(payOrderMapper.queryByOrderNum("zfk" + uid));
        assertEquals(OrderStatus.CLOSED.getValue(), payOrderMapper.queryByOrderNum("zfk" + uid).getStatus());
    }

    /**
     * 商户用支付宝给的app_auth_code授权服务商应用,返回授权关系
     */
    private PayProviderAppRelateConfig authorize(String code) {
        // Passes the same parameters an authorization redirect would carry, as a parameter map,
        // then reads the relation by provider merchant id. selectOne expects at most one row for
        // that id, so a second authorization for the same merchant must update the existing row
        // rather than add one.
        HttpRequestContext context = new HttpRequestContext();
        Map<String, String[]> params = ImmutableMap.of("source", new String[] {"alipay_app_auth"},
                "app_id", new String[] {ALIPAY_APP_ID}, "app_auth_code", new String[] {code});
        context.setParameterMap(params);
        payChannelContext.getPayChannelAuth("alipay").auth(context);
        return providerAppRelateConfigMapper.selectOne(new LambdaQueryWrapper<PayProviderAppRelateConfig>()
                .eq(PayProviderAppRelateConfig::getProviderMchId, mchConfig.getMchId()));
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void subMerchantAppOrderThroughTheProvider(CapturedOutput output) throws Exception {
        app("corp" + uid, appId, 1, "");
        // The token from the authorization becomes the only config of a sub-merchant app config.
        // The order command then carries that config as its channel config and the main
        // channelConfig as its provider config, with both provider config ids.
        PayProviderAppRelateConfig relate = authorize("code" + uid);
        String token = JSONObject.parseObject(relate.getChannelConfig()).getString("appAuthToken");
        PayMchAppConfig merchant = new PayMchAppConfig();
        merchant.setChannelCode("alipay");
        merchant.setMchId(relate.getMchId());
        merchant.setAppId(relate.getAppId());
        merchant.setConfig("{\"appAuthToken\":\"" + token + "\"}");
        payMchAppConfigMapper.insert(merchant);
        OrderCommand command = orderCommand("zfs" + uid, 8);
        command.setChannelConfig(merchant.getConfig());
        command.setMchAppConfigId(merchant.getId());
        command.setProviderConfig(channelConfig);
        command.setProviderMchConfigId(mchConfig.getId());
        command.setProviderMchAppConfigId(mchAppConfig.getId());
        record(command, payChannelContext.getChannel(8).order(command), "bozfs" + uid);
        // 下单日志不含授权令牌
        assertFalse(output.getOut().lines().anyMatch(line -> line.contains("alipay order with request=") && line.contains(token)));

        // 支付宝回调按服务商应用的证书验签
        assertEquals("success", post("http://127.0.0.1:18190/stub/pay?out_trade_no=zfs" + uid));
        // The order was placed under the provider, and this checks that the gateway's payment
        // callback for it is accepted and marks it PAID.
        assertEquals(OrderStatus.PAID.getValue(), payOrderMapper.queryByOrderNum("zfs" + uid).getStatus());
    }

    @Test
    void appAuthorizationAndStartUpCertDeploy() throws Exception {
        PayProviderAppRelateConfig relate = authorize("code" + uid);
        // A first authorization must store a valid relation flag of 1 and an appAuthToken inside
        // its channel config.
        assertEquals(1, relate.getAuthValid());
        assertNotNull(JSONObject.parseObject(relate.getChannelConfig()).getString("appAuthToken"));
        // 同一商户再次授权:存下换发的令牌
        String again = post("http://127.0.0.1:18190/stub/auth?app_id=" + ALIPAY_APP_ID + "&auth_app_id=" + relate.getAppId() + "&user_id=" + relate.getMchId());
        PayProviderAppRelateConfig reauthorized = authorize(JSONObject.parseObject(again).getString("app_auth_code"));
        assertNotEquals(JSONObject.parseObject(relate.getChannelConfig()).getString("appAuthToken"),
                JSONObject.parseObject(reauthorized.getChannelConfig()).getString("appAuthToken"));

        cert("s" + uid, "alipayRootCert.crt");
        startUpRunner.run();
        File deployed = new File(SystemUtils.USER_DIR + "/cert/s" + uid + "/alipayRootCert.crt");
        assertTrue(deployed.isFile());
        // Deletes the deployed file and then its directory, so repeated runs leave no files
        // behind. The cleanup is skipped when the assertion above fails.
        deployed.delete();
        deployed.getParentFile().delete();
    }
}
