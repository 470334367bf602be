/*
 * Runs the weixin channels end to end inside the Spring Boot app on port 18181, against the
 * WeChatPayStub server on port 18191, which knows one merchant id and its key. merchant() inserts
 * the certificate once, and before each test it adds a merchant config, app config and app channel
 * type that link this test's appId to that merchant. config() and orderCommand() build commands
 * from the shared channelConfig JSON, and record() stores orders as the ordering service would.
 * The tests cover channel types 1 to 5, payment and refund notifications, queries, the refund and
 * transfer jobs, order close and forged notifications. They also cover a service-provider JSAPI
 * order whose key must stay out of the logs, and compensation when a callback came too early or
 * not at all.
 */
package cn.mirevo.pay.channel.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.BusinessTestSupport;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.service.PayRefundJobService;
import cn.mirevo.pay.business.service.PayStatusCompensateService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.service.PayTransferJobService;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.channel.wechat.sdk.WXPayConstants;
import cn.mirevo.pay.channel.wechat.sdk.WXPayUtil;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.core.BaseCommand;
import cn.mirevo.pay.dao.entity.PayAppChannelType;
import cn.mirevo.pay.dao.entity.PayAppConfig;
import cn.mirevo.pay.dao.entity.PayCert;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayAppChannelTypeMapper;
import cn.mirevo.pay.dao.mapper.PayAppConfigMapper;
import cn.mirevo.pay.dao.mapper.PayCertMapper;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.order.OrderCancelCommand;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundChannelResult;
import cn.mirevo.pay.refund.RefundCommand;
import cn.mirevo.pay.refund.RefundQueryCommand;
import cn.mirevo.pay.trans.TransChannelResult;
import cn.mirevo.pay.trans.TransCommand;
import cn.mirevo.pay.trans.TransQueryCommand;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import stub.wechat.WeChatPayStub;

/**
 * pay.wechat.domain sends channel requests to the server on 18191, and pay.notify.host makes its
 * callbacks come back to this app on 18181.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"server.port=18181",
        "pay.notify.host=http://127.0.0.1:18181", "pay.wechat.domain=http://127.0.0.1:18191"})
class WechatChannelTest extends BusinessTestSupport {

    private static final String MCH_ID = "1900000001";
    // The merchant's signing key is given both to the server in startWechat() and to
    // channelConfig; serviceProviderJsapiOrder also checks that it never shows up in log output.
    private static final String KEY = "8a3f0c6e2b9d4f7a1c5e0b2d6f8a9c3e";
    // Static, so one server serves every test in the class; server state, such as the refund mode
    // switched in transfersAndCompensation, carries over between tests.
    private static WeChatPayStub wechat;

    @Autowired
    private PayChannelContext payChannelContext;
    @Autowired
    private PayTransactionService payTransactionService;
    @Autowired
    private PayStatusCompensateService payStatusCompensateService;
    @Autowired
    private PayRefundJobService payRefundJobService;
    @Autowired
    private PayTransferJobService payTransferJobService;
    @Autowired
    private PayCertMapper payCertMapper;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayAppConfigMapper payAppConfigMapper;
    @Autowired
    private PayAppChannelTypeMapper payAppChannelTypeMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;

    private final String appId = "app" + uid;
    private Long mchConfigId;
    // JSON holding the merchant id, key and appId; it is stored on the merchant config row and
    // passed unchanged to commands.
    private final String channelConfig = "{\"mchId\":\"" + MCH_ID + "\",\"key\":\"" + KEY + "\",\"appId\":\"wx2421b1c4370ec43b\"}";

    @BeforeAll
    static void startWechat() {
        wechat = new WeChatPayStub(18191, ImmutableMap.of(MCH_ID, KEY));
        wechat.start();
    }

    @AfterAll
    static void stopWechat() {
        wechat.stop();
    }

    @BeforeEach
    void merchant() throws Exception {
        // The certificate is keyed by merchant id rather than by uid, so it is inserted only when
        // no row for MCH_ID exists yet; the file is a PKCS#12 client certificate.
        if (payCertMapper.selectCount(new LambdaQueryWrapper<PayCert>().eq(PayCert::getBizId, MCH_ID)) == 0) {
            PayCert cert = new PayCert();
            cert.setBizType(0);
            cert.setBizId(MCH_ID);
            cert.setChannelCode("weixin");
            cert.setFileName("apiclient_cert.p12");
            cert.setCertBlob(Files.readAllBytes(Paths.get("stubs/wechat/apiclient_cert_1900000001.p12")));
            payCertMapper.insert(cert);
        }
        // These three rows are new for each test and tied together: the app config refers to the
        // merchant config by num, and channel type 1 refers to it by id.
        PayMchConfig mchConfig = new PayMchConfig();
        mchConfig.setNum("mc" + uid);
        mchConfig.setMchId(MCH_ID);
        mchConfig.setChannelCode("weixin");
        mchConfig.setType(0);
        mchConfig.setBelongToAppId(appId);
        mchConfig.setChannelConfig(channelConfig);
        payMchConfigMapper.insert(mchConfig);
        // Kept for orderCommand() and localRefund(), which put it on order commands and refund
        // rows.
        mchConfigId = mchConfig.getId();
        PayAppConfig appConfig = new PayAppConfig();
        appConfig.setNum("ac" + uid);
        appConfig.setAppId(appId);
        appConfig.setChannelCode("weixin");
        appConfig.setMchConfigNum(mchConfig.getNum());
        payAppConfigMapper.insert(appConfig);
        PayAppChannelType channelType = new PayAppChannelType();
        channelType.setNum("ct" + uid);
        channelType.setAppId(appId);
        channelType.setChannelCode("weixin");
        channelType.setChannelType(1);
        channelType.setMchConfigId(mchConfig.getId());
        payAppChannelTypeMapper.insert(channelType);
    }

    // Unlike the cmb helper, this returns only the body and sends no Content-Type; callers match
    // the reply on SUCCESS or FAIL text.
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // Sets only appId, channel type and channelConfig; orderCommand() adds mchConfigId for orders,
    // and other commands go without it.
    private <T extends BaseCommand> T config(T command, int channelType) {
        command.setAppId(appId);
        command.setChannelType(channelType);
        command.setChannelConfig(channelConfig);
        return command;
    }

    // extraParams carry what each channel type needs, such as productId for type 1 or openid for
    // types 4 and 5; the 10-minute timeout is passed on to the channel.
    private OrderCommand orderCommand(String orderNum, int channelType, Map<String, Object> extraParams) {
        OrderCommand command = config(new OrderCommand(), channelType);
        command.setMchConfigId(mchConfigId);
        command.setOrderNum(orderNum);
        command.setSubject("课程" + orderNum);
        command.setTotalAmount(new BigDecimal("10.00"));
        command.setTimeoutMinute(10);
        command.setExtraParams(extraParams);
        return command;
    }

    // Places the order, fails the test with the channel's message if it was not successful, then
    // stores it with record().
    private OrderChannelResult<?> order(String orderNum, int channelType, Map<String, Object> extraParams) {
        OrderCommand command = orderCommand(orderNum, channelType, extraParams);
        OrderChannelResult<?> result = payChannelContext.getChannel(channelType).order(command);
        assertTrue(result.isSuccess(), result.getThirdPartMsg());
        record(command, result);
        return result;
    }

    /**
     * 如同下单服务,记录订单
     */
    private void record(OrderCommand command, OrderChannelResult<?> result) {
        // The request's params field is the JSON of extraParams, so the stored request carries
        // what the channel was given.
        OrderRequest request = new OrderRequest();
        request.setRequestId("req" + command.getOrderNum());
        request.setChannelType(command.getChannelType());
        request.setTotalAmount("1000");
        request.setCorpAppChannelNum("none");
        request.setParams(JSON.toJSONString(command.getExtraParams()));
        OrderHeaderDto headerDto = new OrderHeaderDto();
        headerDto.setBizOrderNum("bo" + command.getOrderNum());
        headerDto.setAmount("1000");
        request.setOrderHeaderDto(headerDto);
        assertTrue(payTransactionService.handleOrderChannelResultWithTransaction(result, command, request).isSuccess());
        // The row is reloaded and given this test's appId before any later step reads it.
        PayOrder payOrder = payOrderMapper.queryByOrderNum(command.getOrderNum());
        payOrder.setAppId(appId);
        payOrderMapper.updateById(payOrder);
    }

    // Writes the local rows that a refund result updates, before the refund is sent: a REFUND_ING
    // header of 4.00 and one REFUNDING refund row under it with this merchant config id.
    private PayRefund localRefund(PayOrder payOrder, String refundNum) {
        PayRefundHeader header = new PayRefundHeader();
        header.setAppId(appId);
        header.setBizOrderNum(payOrder.getBizOrderNum());
        header.setBizRefundNum("b" + refundNum);
        header.setTotalAmount(new BigDecimal("4.00"));
        header.setStatus(RefundHeaderStatus.REFUND_ING.getValue());
        payRefundHeaderMapper.insert(header);
        PayRefund refund = new PayRefund();
        refund.setRefundHeaderId(header.getId());
        refund.setOrderNum(payOrder.getOrderNum());
        refund.setRefundNum(refundNum);
        refund.setRefundAmount(new BigDecimal("4.00"));
        refund.setMchConfigId(mchConfigId);
        refund.setStatus(RefundStatus.REFUNDING.getValue());
        payRefundMapper.insert(refund);
        return refund;
    }

    // Refunds 4.00 of 10.00 through channel type 1, with the requestId derived from the refund
    // number.
    private RefundCommand refundCommand(String orderNum, String refundNum) {
        RefundCommand refund = config(new RefundCommand(), 1);
        refund.setRequestId("req" + refundNum);
        refund.setOrderNum(orderNum);
        refund.setRefundNum(refundNum);
        refund.setTotalAmount(new BigDecimal("10.00"));
        refund.setRefundAmount(new BigDecimal("4.00"));
        refund.setRefundReason("退课");
        return refund;
    }

    @Test
    void ordersQueryNotifyRefundAndClose() throws Exception {
        // The merchant receiver's port becomes the app's callback address, and posted collects
        // what the receiver gets.
        BlockingQueue<String> posted = queue();
        HttpServer merchant = receiver(posted);
        try {
            app("corp" + uid, appId, 2, "http://127.0.0.1:" + merchant.getAddress().getPort());
            OrderChannelResult<?> nativeOrder = order("wxn" + uid, 1, ImmutableMap.of("productId", "p1"));
            assertTrue(nativeOrder.getJumpUrl().startsWith("weixin://wxpay/bizpayurl"));
            order("wxa" + uid, 2, ImmutableMap.of("spbillCreateIp", "10.0.0.8"));
            order("wxh" + uid, 3, ImmutableMap.of("spbillCreateIp", "10.0.0.8", "sceneInfo",
                    "{\"h5_info\":{\"type\":\"Wap\",\"wap_url\":\"https://shop.example\",\"wap_name\":\"课程\"}}"));
            order("wxj" + uid, 4, ImmutableMap.of("openid", "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o"));
            order("wxm" + uid, 5, ImmutableMap.of("openid", "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o"));
            // A type 1 order given spbillCreateIp but no productId throws a RuntimeException
            // rather than returning a failed result.
            assertThrows(RuntimeException.class, () -> payChannelContext.getChannel(1)
                    .order(orderCommand("wxx" + uid, 1, ImmutableMap.of("spbillCreateIp", "10.0.0.8"))));

            // This query object is reused later for the type 2 order, with only the order number
            // changed.
            OrderQueryCommand query = config(new OrderQueryCommand(), 1);
            query.setOrderNum("wxn" + uid);
            assertEquals(OrderStatus.UNPAID, payChannelContext.getChannel(1).queryOrder(query).getOrderStatus());

            // 买家付款,微信回调 /notification/weixin
            assertTrue(post("http://127.0.0.1:18191/stub/pay?out_trade_no=wxn" + uid, "").contains("SUCCESS"));
            // The order is read as soon as the /stub/pay call returns, so this relies on the
            // notification being handled before the server answers.
            PayOrder paid = payOrderMapper.queryByOrderNum("wxn" + uid);
            assertEquals(OrderStatus.PAID.getValue(), paid.getStatus());
            // The merchant callback is awaited for up to 10 seconds and must be an /order
            // callback.
            assertTrue(posted.poll(10, TimeUnit.SECONDS).startsWith("/order "));
            assertEquals(OrderStatus.PAID, payChannelContext.getChannel(1).queryOrder(query).getOrderStatus());

            // 退款,微信回调加密的退款结果
            PayRefund refund = localRefund(paid, "wxt" + uid);
            assertTrue(payChannelContext.getChannel(1).refund(refundCommand("wxn" + uid, "wxt" + uid)).isSuccess());
            // The encrypted refund notification arrives asynchronously, so eventually() keeps
            // reading the row until it shows REFUND_SUCCESS.
            assertTrue(eventually(() -> RefundStatus.REFUND_SUCCESS.getValue().equals(payRefundMapper.selectById(refund.getId()).getStatus())));
            RefundQueryCommand refundQuery = config(new RefundQueryCommand(), 1);
            refundQuery.setOrderNum("wxn" + uid);
            refundQuery.setRefundNum("wxt" + uid);
            assertEquals(RefundStatus.REFUND_SUCCESS, payChannelContext.getChannel(1).queryRefund(refundQuery).getRefundStatus());

            // 审核通过的退款由退款任务发往微信;超过可退金额的退款被微信拒绝
            PayRefundHeader approved = approvedRefund(appId, paid.getBizOrderNum(), "6.00", null);
            payRefundJobService.dealRefundHeader();
            payRefundJobService.dealRefund();
            assertTrue(eventually(() -> RefundHeaderStatus.REFUND_SUCCESS.getValue() == payRefundHeaderMapper.selectById(approved.getId()).getStatus()));
            RefundCommand tooMuch = refundCommand("wxn" + uid, "wxr" + uid);
            tooMuch.setRefundAmount(new BigDecimal("20.00"));
            RefundChannelResult<Object> refused = payChannelContext.getChannel(1).refund(tooMuch);
            // The third-part code is used as the assertion message, so an unexpected success shows
            // what the channel returned.
            assertFalse(refused.isSuccess(), refused.getThirdPartCode());

            // 审核通过、没有备注的转账由转账任务发往微信
            PayTrans approvedTrans = approvedTrans(appId, PayTransChannelType.PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN.getValue(), "wzj" + uid, "dealing" + uid, "");
            payTransferJobService.dealTrans();
            PayTrans sent = payTransMapper.selectById(approvedTrans.getId());
            assertEquals(TransStatus.TRANS_STATUS_DEALING.getValue(), sent.getStatus());
            assertTrue(new String(new URL("http://127.0.0.1:18191/stub/state").openStream().readAllBytes(), StandardCharsets.UTF_8)
                    .contains("\"payment_no\":\"" + sent.getOutTransNum() + "\""));

            // Closing the type 2 order succeeds, and a type 2 query then reports CLOSED.
            OrderCancelCommand cancel = config(new OrderCancelCommand(), 2);
            cancel.setOrderNum("wxa" + uid);
            assertTrue(payChannelContext.getChannel(2).cancel(cancel).isSuccess());
            query.setOrderNum("wxa" + uid);
            assertEquals(OrderStatus.CLOSED, payChannelContext.getChannel(2).queryOrder(query).getOrderStatus());

            // 伪造签名的回调
            String forged = "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><mch_id>" + MCH_ID
                    + "</mch_id><out_trade_no>wxj" + uid + "</out_trade_no><transaction_id>4200x</transaction_id>"
                    + "<cash_fee>1000</cash_fee><time_end>20261211120000</time_end><sign>AAAA</sign></xml>";
            // The sign element does not match MCH_ID's key, so the notification endpoint answers
            // FAIL and the order stays UNPAID.
            assertTrue(post("http://127.0.0.1:18181/notification/weixin", forged).contains("FAIL"));
            assertEquals(OrderStatus.UNPAID.getValue(), payOrderMapper.queryByOrderNum("wxj" + uid).getStatus());
        } finally {
            // Stops the merchant receiver at once, even when an assertion above failed.
            merchant.stop(0);
        }
    }

    @Test
    void serviceProviderJsapiOrder() throws Exception {
        // Service-provider mode: channelConfig holds the sub-merchant id and app id without any
        // key, while the provider config supplies KEY, which the sign check below relies on.
        OrderCommand command = orderCommand("wxs" + uid, 4, ImmutableMap.of("openid", "oSubOpenid" + uid));
        command.setChannelConfig("{\"mchId\":\"1900000009\",\"appId\":\"wxsubapp0000001\"}");
        command.setProviderConfig(channelConfig);
        // A logback ListAppender on WXAbstractChannel's logger collects every event logged during
        // the order; it is detached in finally so it collects nothing from later code.
        Logger channelLog = (Logger) LoggerFactory.getLogger(WXAbstractChannel.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        channelLog.addAppender(logged);
        JSONObject data;
        try {
            data = (JSONObject) payChannelContext.getChannel(4).order(command).getData();
        } finally {
            channelLog.detachAppender(logged);
        }
        // 商户密钥不进日志
        assertFalse(logged.list.isEmpty());
        logged.list.forEach(e -> assertFalse(e.getFormattedMessage().contains(KEY), e.getFormattedMessage()));
        // 交给客户端的 appId 正是 paySign 所签的
        assertEquals("wxsubapp0000001", data.getString("appId"));
        // The sign is recomputed with HMAC-SHA256 and KEY over appId, timeStamp, nonceStr, package
        // and signType, and must equal the sign the channel returned.
        Map<String, String> signed = ImmutableMap.of("appId", data.getString("appId"), "timeStamp", data.getString("timeStamp"),
                "nonceStr", data.getString("nonceStr"), "package", data.getString("package"), "signType", "HMAC-SHA256");
        assertEquals(WXPayUtil.generateSignature(signed, KEY, WXPayConstants.SignType.HMACSHA256), data.getString("sign"));
    }

    @Test
    void transfersAndCompensation() throws Exception {
        app("corp" + uid, appId, 1, "");
        TransCommand trans = new TransCommand();
        trans.setAppId(appId);
        trans.setChannelConfig(channelConfig);
        trans.setTransNum("wzz" + uid);
        trans.setBizTransNum("bwzz" + uid);
        trans.setTransAmount(new BigDecimal("1.00"));
        trans.setRemark("退款转账");
        // The account number uses the same "dealing" prefix as the transfer job case above, and
        // the query straight after reports DEALING.
        trans.setAccountInfo("{\"recAccNo\":\"dealing" + uid + "\"}");
        // The transfer channel is chosen by PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN here, while the query
        // and the local row below use the number 3.
        TransChannelResult result = payChannelContext.getPayTransChannel(PayTransChannelType.PAY_TRANS_TYPE_WEIXIN_TO_WEIXIN.getValue()).trans(trans);
        assertTrue(result.isSuccess());
        TransQueryCommand transQuery = new TransQueryCommand();
        transQuery.setChannelConfig(channelConfig);
        transQuery.setTransNum("wzz" + uid);
        assertEquals(TransStatus.TRANS_STATUS_DEALING, payChannelContext.getPayTransChannel(3).queryTrans(transQuery).getTransStatus());

        // 转账成功,只能靠查询得知
        PayTrans payTrans = new PayTrans();
        // A local DEALING row is written for compensateTrans to update; the server is then told
        // the transfer succeeded, and compensation can only learn this by querying.
        payTrans.setAppId(appId);
        payTrans.setTransNum("wzz" + uid);
        payTrans.setBizTransNum("bwzz" + uid);
        payTrans.setTransType(3);
        payTrans.setTransAmount(new BigDecimal("1.00"));
        payTrans.setStatus(TransStatus.TRANS_STATUS_DEALING.getValue());
        payTransMapper.insert(payTrans);
        post("http://127.0.0.1:18191/stub/trans?partner_trade_no=wzz" + uid + "&status=SUCCESS", "");
        payStatusCompensateService.compensateTrans(payTrans);
        assertEquals(TransStatus.TRANS_STATUS_SUCC.getValue(), payTransMapper.selectById(payTrans.getId()).getStatus());

        // 支付回调先于订单入库到达
        OrderCommand command = orderCommand("wxc" + uid, 1, ImmutableMap.of("productId", "p1"));
        OrderChannelResult<?> channelResult = payChannelContext.getChannel(1).order(command);
        // Payment is triggered before record() stores the order, so the notification finds no row,
        // and the order stays UNPAID until compensateOrder queries the channel.
        post("http://127.0.0.1:18191/stub/pay?out_trade_no=wxc" + uid, "");
        record(command, channelResult);
        PayOrder payOrder = payOrderMapper.queryByOrderNum("wxc" + uid);
        assertEquals(OrderStatus.UNPAID.getValue(), payOrder.getStatus());
        payStatusCompensateService.compensateOrder(payOrder);
        assertEquals(OrderStatus.PAID.getValue(), payOrderMapper.queryByOrderNum("wxc" + uid).getStatus());

        // 退款结果的通知丢失
        post("http://127.0.0.1:18191/stub/refund-mode?auto=false", "");
        // auto=false stops the server from completing refunds on its own; finally sets it back to
        // true because the server is shared with the other tests.
        try {
            // Reloaded so that localRefund works from the order as compensateOrder left it.
            payOrder = payOrderMapper.queryByOrderNum("wxc" + uid);
            PayRefund refund = localRefund(payOrder, "wxr" + uid);
            // The refund call's result is not checked here; only the outcome of the later
            // compensation is.
            payChannelContext.getChannel(1).refund(refundCommand("wxc" + uid, "wxr" + uid));
            // The server marks the refund successful with notify=false, so only compensateRefund's
            // query can move the local row to REFUND_SUCCESS.
            post("http://127.0.0.1:18191/stub/refund?out_refund_no=wxr" + uid + "&status=SUCCESS&notify=false", "");
            payStatusCompensateService.compensateRefund(refund);
            assertEquals(RefundStatus.REFUND_SUCCESS.getValue(), payRefundMapper.selectById(refund.getId()).getStatus());
        } finally {
            post("http://127.0.0.1:18191/stub/refund-mode?auto=true", "");
        }
        // channelConfig must still parse to a non-empty JSON object after being passed to all the
        // calls above.
        assertFalse(JSONObject.parseObject(channelConfig).isEmpty());
    }
}
