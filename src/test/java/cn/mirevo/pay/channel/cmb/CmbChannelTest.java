/*
 * Runs the cmb channel (type 16) end to end inside the Spring Boot app on port 18182, against the
 * CmbGatewayStub server on port 18192, with keys read from stubs/cmb. Each test starts from a
 * merchant config row inserted by merchant(). config() copies that row's channel config and id
 * into every command, and record() stores an order the way the ordering service would. The tests
 * cover ordering, payment notifications sent by the gateway, queries, refunds and rejected
 * configs. They also cover notifications with a bad sign or a non-paying status, compensation
 * after a callback that came too early, overlapping refund job runs, and a client that does not
 * resend after a lost reply.
 */
package cn.mirevo.pay.channel.cmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.pay.business.BusinessTestSupport;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.service.PayRefundJobService;
import cn.mirevo.pay.business.service.PayStatusCompensateService;
import cn.mirevo.pay.business.service.PayTransactionService;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.RefundStatus;
import cn.mirevo.pay.common.component.DistributedLock;
import cn.mirevo.pay.constant.ConstProp;
import cn.mirevo.pay.context.PayChannelContext;
import cn.mirevo.pay.core.BaseCommand;
import cn.mirevo.pay.dao.entity.PayMchConfig;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayRefund;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.mapper.PayMchConfigMapper;
import cn.mirevo.pay.dao.mapper.PayRefundMapper;
import cn.mirevo.pay.order.OrderCancelCommand;
import cn.mirevo.pay.order.OrderChannelResult;
import cn.mirevo.pay.order.OrderCommand;
import cn.mirevo.pay.order.OrderQueryCommand;
import cn.mirevo.pay.refund.RefundCommand;
import cn.mirevo.pay.refund.RefundQueryCommand;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import stub.cmb.CmbGatewayStub;

/**
 * The ports are fixed because they are wired together: pay.notify.host points the gateway's
 * callbacks back at this app on 18182, and cmb.gateway sends the channel's requests to the server
 * that startBank() opens on 18192.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {"server.port=18182",
        "pay.notify.host=http://127.0.0.1:18182", "cmb.gateway=http://127.0.0.1:18192"})
class CmbChannelTest extends BusinessTestSupport {

    // The gateway server built in startBank() and the read() helper both take their key files from
    // this directory.
    private static final Path KEYS = Paths.get("stubs/cmb");
    // Shared by every test in the class: it is started once before them and stopped once after
    // them.
    private static CmbGatewayStub bank;

    @Autowired
    private PayChannelContext payChannelContext;
    @Autowired
    private PayTransactionService payTransactionService;
    @Autowired
    private PayStatusCompensateService payStatusCompensateService;
    @Autowired
    private PayRefundJobService payRefundJobService;
    @Autowired
    private PayMchConfigMapper payMchConfigMapper;
    @Autowired
    private PayRefundMapper payRefundMapper;
    // Used directly in the overlap check to hold the per-refund lock that the refund job also
    // takes.
    @Autowired
    private DistributedLock distributedLock;

    // uid is inherited from BusinessTestSupport and is appended to appId and to every order and
    // refund number in this class.
    private final String appId = "app" + uid;
    // Replaced before each test by merchant(); config() reads its channel config and its id.
    private PayMchConfig mchConfig;

    @BeforeAll
    static void startBank() {
        bank = CmbGatewayStub.fromDirectory(18192, KEYS);
        bank.start();
    }

    @AfterAll
    static void stopBank() {
        bank.stop();
    }

    // trim() drops surrounding whitespace, such as a trailing newline in a key file, which would
    // otherwise become part of the key string.
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(KEYS.resolve(file)), StandardCharsets.UTF_8).trim();
    }

    @BeforeEach
    void merchant() throws Exception {
        // The channel config holds merchant ids, the merchant's private key for signing and the
        // gateway's public key for checking replies; the first test removes termId and
        // cmbPublicKey from copies of it to check that orders are refused.
        JSONObject config = new JSONObject();
        config.put("appId", "cmbapp0001");
        config.put("appSecret", "32029c96fa17b0f8b22250b0a8f55152");
        config.put("merId", "308999170120001");
        config.put("privateKey", read("merchant_private_key.hex"));
        config.put("cmbPublicKey", read("bank_public_key.b64"));
        config.put("subMerId", "308999170120002");
        config.put("subStoreId", "S0001");
        config.put("userId", "N000001");
        config.put("termId", "T0001");
        mchConfig = new PayMchConfig();
        mchConfig.setNum("mc" + uid);
        mchConfig.setMchId("308999170120001");
        mchConfig.setChannelCode("cmb");
        mchConfig.setChannelConfig(config.toJSONString());
        // The id that config() later passes on as mchConfigId is read from this inserted row.
        payMchConfigMapper.insert(mchConfig);
    }

    // Returns the status code and the body joined by a space, so callers can test
    // startsWith("200"); HttpURLConnection.getInputStream throws IOException on an error status,
    // so a failed reply ends the test instead of being returned.
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return connection.getResponseCode() + " " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    // Fills the fields every cmb call needs: this test's appId, channel type 16 and the merchant
    // config with its id. The generic type lets one helper return an order, refund or query
    // command without a cast.
    private <T extends BaseCommand> T config(T command) {
        command.setAppId(appId);
        command.setChannelType(16);
        command.setChannelConfig(mchConfig.getChannelConfig());
        command.setMchConfigId(mchConfig.getId());
        return command;
    }

    private OrderCommand orderCommand(String orderNum) {
        OrderCommand command = config(new OrderCommand());
        command.setOrderNum(orderNum);
        command.setSubject("课程" + orderNum);
        command.setTotalAmount(new BigDecimal("10.00"));
        return command;
    }

    // Persists the channel result through handleOrderChannelResultWithTransaction, as the ordering
    // service would, so later notifications, queries and compensation find a stored order. Ids
    // derive from the order number: order N gives requestId "reqN" and bizOrderNum "boN".
    private void record(OrderCommand command, OrderChannelResult<?> result) {
        OrderRequest request = new OrderRequest();
        request.setRequestId("req" + command.getOrderNum());
        request.setChannelType(16);
        request.setTotalAmount("1000");
        request.setCorpAppChannelNum("none");
        OrderHeaderDto headerDto = new OrderHeaderDto();
        headerDto.setBizOrderNum("bo" + command.getOrderNum());
        headerDto.setAmount("1000");
        request.setOrderHeaderDto(headerDto);
        assertTrue(payTransactionService.handleOrderChannelResultWithTransaction(result, command, request).isSuccess());
        // The row the service wrote is reloaded and given this test's appId before any later step
        // reads it.
        PayOrder payOrder = payOrderMapper.queryByOrderNum(command.getOrderNum());
        payOrder.setAppId(appId);
        payOrderMapper.updateById(payOrder);
    }

    // Refunds 4.00 of the 10.00 order total, which leaves 6.00 refundable.
    private RefundCommand refundCommand(String orderNum, String refundNum) {
        RefundCommand refund = config(new RefundCommand());
        refund.setOrderNum(orderNum);
        refund.setRefundNum(refundNum);
        refund.setTotalAmount(new BigDecimal("10.00"));
        refund.setRefundAmount(new BigDecimal("4.00"));
        refund.setRefundReason("退课");
        return refund;
    }

    @Test
    void orderPayRefundAndQueries() throws Exception {
        // posted collects whatever the merchant receiver gets, and app(...) registers that
        // receiver's port as this app's callback address.
        BlockingQueue<String> posted = queue();
        HttpServer merchant = receiver(posted);
        try {
            app("corp" + uid, appId, 2, "http://127.0.0.1:" + merchant.getAddress().getPort());
            OrderCommand command = orderCommand("cmb" + uid);
            OrderChannelResult<?> result = payChannelContext.getChannel(16).order(command);
            assertTrue(result.isSuccess(), result.getThirdPartMsg());
            // The order reply carries a QR jump URL that the gateway serves under /stub/qr/.
            assertTrue(result.getJumpUrl().contains("/stub/qr/"));
            record(command, result);
            OrderQueryCommand query = config(new OrderQueryCommand());
            query.setOrderNum("cmb" + uid);
            // Before any payment, the gateway reports the order as unpaid.
            assertEquals(OrderStatus.UNPAID, payChannelContext.getChannel(16).queryOrder(query).getOrderStatus());

            // 顾客扫码付款,招行回调 /notification/cmb
            assertTrue(post("http://127.0.0.1:18192/stub/pay?orderId=cmb" + uid, "").startsWith("200"));
            // PAID is checked as soon as /stub/pay returns, so this relies on the gateway
            // delivering the /notification/cmb call before it answers.
            assertEquals(OrderStatus.PAID.getValue(), payOrderMapper.queryByOrderNum("cmb" + uid).getStatus());
            // The merchant callback arrives asynchronously, so it is awaited for up to 10 seconds
            // and must be an /order callback.
            assertTrue(posted.poll(10, TimeUnit.SECONDS).startsWith("/order "));
            assertEquals(OrderStatus.PAID, payChannelContext.getChannel(16).queryOrder(query).getOrderStatus());

            OrderCancelCommand cancel = config(new OrderCancelCommand());
            cancel.setOrderNum("cmb" + uid);
            // Cancel is not offered by this channel: the result reports isSupport false rather
            // than an error.
            assertFalse(payChannelContext.getChannel(16).cancel(cancel).isSupport());

            // The refund is queried straight after it is sent, with no waiting, and already reads
            // REFUND_SUCCESS.
            assertTrue(payChannelContext.getChannel(16).refund(refundCommand("cmb" + uid, "cmbt" + uid)).isSuccess());
            RefundQueryCommand refundQuery = config(new RefundQueryCommand());
            refundQuery.setOrderNum("cmb" + uid);
            refundQuery.setRefundNum("cmbt" + uid);
            assertEquals(RefundStatus.REFUND_SUCCESS, payChannelContext.getChannel(16).queryRefund(refundQuery).getRefundStatus());

            // 商户配置不完整
            JSONObject incomplete = JSONObject.parseObject(mchConfig.getChannelConfig());
            // Each rejection case works on its own copy of the config JSON, so the stored merchant
            // row stays complete.
            incomplete.remove("termId");
            OrderCommand refused = orderCommand("cmbx" + uid);
            refused.setChannelConfig(incomplete.toJSONString());
            // Dropping termId alone is enough for the channel to answer with the code
            // CMB_CONFIG_INCOMPLETE.
            assertEquals("CMB_CONFIG_INCOMPLETE", payChannelContext.getChannel(16).order(refused).getThirdPartCode());

            // 没有招行公钥的配置,应答无法验签,不下单
            JSONObject noBankKey = JSONObject.parseObject(mchConfig.getChannelConfig());
            noBankKey.remove("cmbPublicKey");
            OrderCommand unverified = orderCommand("cmbk" + uid);
            unverified.setChannelConfig(noBankKey.toJSONString());
            assertFalse(payChannelContext.getChannel(16).order(unverified).isSuccess());
        } finally {
            // Stops the merchant receiver at once, and this runs even when an assertion above
            // failed.
            merchant.stop(0);
        }
    }

    @Test
    void forgedNotificationAndCompensation() throws Exception {
        app("corp" + uid, appId, 1, "");
        OrderCommand command = orderCommand("cmbf" + uid);
        OrderChannelResult<?> result = payChannelContext.getChannel(16).order(command);
        record(command, result);
        // biz_content is nested as an escaped JSON string, and the sign value is made up, so it
        // cannot verify against the gateway's public key.
        String forged = "{\"version\":\"0.0.1\",\"encoding\":\"UTF-8\",\"signMethod\":\"02\",\"biz_content\":"
                + "\"{\\\"orderId\\\":\\\"cmbf" + uid + "\\\",\\\"txnAmt\\\":\\\"1000\\\",\\\"tradeStatus\\\":\\\"SUCCESS\\\"}\",\"sign\":\"AAAA\"}";
        // Posted straight to this app's notification endpoint: the reply contains FAIL and the
        // order stays UNPAID.
        assertTrue(post("http://127.0.0.1:18182/notification/cmb", forged).contains("FAIL"));
        assertEquals(OrderStatus.UNPAID.getValue(), payOrderMapper.queryByOrderNum("cmbf" + uid).getStatus());
        // 招行签名的未支付状态不是支付成功
        TreeMap<String, String> unpaid = new TreeMap<>();
        // A TreeMap keeps the keys sorted, so buildSignContent sees them in key order; sign is
        // added only after the content is built, so the signature covers version and biz_content
        // alone.
        unpaid.put("version", "0.0.1");
        unpaid.put("biz_content", "{\"orderId\":\"cmbf" + uid + "\",\"txnAmt\":\"1000\",\"tradeStatus\":\"UNPAID\"}");
        // Signed with the gateway's private key, so this notification passes verification, unlike
        // the forged one.
        unpaid.put("sign", CmbSignUtil.sm2Sign(CmbSignUtil.buildSignContent(unpaid), read("bank_private_key.hex")));
        // A verified notification is acknowledged with SUCCESS even though its UNPAID trade status
        // leaves the order unchanged.
        assertTrue(post("http://127.0.0.1:18182/notification/cmb", JSONObject.toJSONString(unpaid)).contains("SUCCESS"));
        assertEquals(OrderStatus.UNPAID.getValue(), payOrderMapper.queryByOrderNum("cmbf" + uid).getStatus());

        // 支付回调先于订单入库到达
        OrderCommand late = orderCommand("cmbc" + uid);
        OrderChannelResult<?> lateResult = payChannelContext.getChannel(16).order(late);
        // The gateway is told to pay before record() stores the order, so its notification finds
        // no row, and after record() the order still reads UNPAID.
        post("http://127.0.0.1:18192/stub/pay?orderId=cmbc" + uid, "");
        record(late, lateResult);
        PayOrder payOrder = payOrderMapper.queryByOrderNum("cmbc" + uid);
        assertEquals(OrderStatus.UNPAID.getValue(), payOrder.getStatus());
        // compensateOrder asks the channel for the order's state and moves the stored order to
        // PAID.
        payStatusCompensateService.compensateOrder(payOrder);
        assertEquals(OrderStatus.PAID.getValue(), payOrderMapper.queryByOrderNum("cmbc" + uid).getStatus());

        // 招行退款没有回调:退款任务发出退款,再查询跟进
        PayRefundHeader header = approvedRefund(appId, payOrder.getBizOrderNum(), "4.00", null);
        // The header job runs before the refund job; once both have run, the first refund row
        // under the header and the header itself read REFUND_SUCCESS, with no callback in between.
        payRefundJobService.dealRefundHeader();
        payRefundJobService.dealRefund();
        assertEquals(RefundStatus.REFUND_SUCCESS.getValue(), payRefundMapper.queryByRefundHeaderId(header.getId()).get(0).getStatus());
        assertEquals(RefundHeaderStatus.REFUND_SUCCESS.getValue(), payRefundHeaderMapper.selectById(header.getId()).getStatus());

        // 两次任务重叠:前一次已发出的退款子单,后一次拿到锁后不再发给招行
        PayRefund sent = new PayRefund();
        sent.setOrderNum(payOrder.getOrderNum());
        sent.setRefundNum("cmbo" + uid);
        sent.setRefundAmount(new BigDecimal("1.00"));
        sent.setStatus(RefundStatus.REFUND_INIT.getValue());
        payRefundMapper.insert(sent);
        distributedLock.tryLock(ConstProp.EXECUTE_REFUND_LOCK + sent.getRefundNum(), 0);
        // dealRefund runs on its own thread, so the test can change the row and release the lock
        // while that run is in progress.
        Thread secondRun = new Thread(payRefundJobService::dealRefund);
        secondRun.start();
        // The one-second pause gives the second run time to reach the held lock before the row is
        // marked REFUNDING, as the first run would mark it after sending.
        Thread.sleep(1000);
        sent.setStatus(RefundStatus.REFUNDING.getValue());
        payRefundMapper.updateById(sent);
        distributedLock.unlock(ConstProp.EXECUTE_REFUND_LOCK + sent.getRefundNum());
        // join waits for the second run to finish before the gateway is asked about the refund.
        secondRun.join();
        RefundQueryCommand sentQuery = config(new RefundQueryCommand());
        sentQuery.setOrderNum(payOrder.getOrderNum());
        sentQuery.setRefundNum(sent.getRefundNum());
        // The gateway has no refund under this refund number, so the query fails, which shows the
        // second run did not send it.
        assertFalse(payChannelContext.getChannel(16).queryRefund(sentQuery).isSuccess());
    }

    @Test
    void sentRequestIsNotResent() throws Exception {
        // 请求已发出、应答前连接断开:退款、下单请求不重发
        try (ServerSocket bankSide = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Counts how many connections the client opens to the socket.
            AtomicInteger received = new AtomicInteger();
            // The server socket is bound to a free loopback port (port 0). Each accepted
            // connection is counted, read once and closed with no reply by try-with-resources; the
            // loop ends when accept throws after bankSide is closed by the outer try.
            Thread reader = new Thread(() -> {
                while (true) {
                    try (Socket socket = bankSide.accept()) {
                        received.incrementAndGet();
                        socket.getInputStream().read(new byte[8192]);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            reader.start();
            // postJson must fail with IOException when the connection closes without a reply, and
            // a count of 1 shows it opened no second connection.
            assertThrows(IOException.class, () -> CmbHttpClient.postJson("http://127.0.0.1:" + bankSide.getLocalPort() + "/scanPay/refund", "{}", null));
            assertEquals(1, received.get());
        }
    }
}
