/*
 * Base class for the business integration tests. Each instance gets a uid from nanoTime that
 * subclasses append to their ids, so tests can share one database without clashing. Helpers insert
 * a corp-linked app, an order header with one alipay order, a refund header and a draft transfer
 * through the mappers, and return the stored entities with their generated ids. receiver starts a
 * local HTTP server that records each request as path plus body in a queue, and eventually polls a
 * condition for about ten seconds.
 */
package cn.mirevo.pay.business;

import cn.mirevo.pay.PayApplication;
import cn.mirevo.pay.business.status.OrderHeaderStatus;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.pay.business.status.RefundHeaderStatus;
import cn.mirevo.pay.business.status.TransStatus;
import cn.mirevo.pay.dao.entity.PayApp;
import cn.mirevo.pay.dao.entity.PayCorpApp;
import cn.mirevo.pay.dao.entity.PayOrder;
import cn.mirevo.pay.dao.entity.PayOrderHeader;
import cn.mirevo.pay.dao.entity.PayRefundHeader;
import cn.mirevo.pay.dao.entity.PayTrans;
import cn.mirevo.pay.dao.mapper.PayAppMapper;
import cn.mirevo.pay.dao.mapper.PayCorpAppMapper;
import cn.mirevo.pay.dao.mapper.PayOrderHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayOrderMapper;
import cn.mirevo.pay.dao.mapper.PayRefundHeaderMapper;
import cn.mirevo.pay.dao.mapper.PayTransMapper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 业务测试的公共数据:企业、业务线、已支付订单,以及接收业务线消息的http服务
 */
@SpringBootTest(classes = PayApplication.class)
public abstract class BusinessTestSupport {

    /**
     * The uid differs for each test instance, because JUnit creates one instance per test method
     * by default. Every id and number the tests build ends with it.
     */
    protected final String uid = String.valueOf(System.nanoTime());

    @Autowired
    protected PayAppMapper payAppMapper;
    @Autowired
    protected PayCorpAppMapper payCorpAppMapper;
    @Autowired
    protected PayOrderHeaderMapper payOrderHeaderMapper;
    @Autowired
    protected PayOrderMapper payOrderMapper;
    @Autowired
    protected PayRefundHeaderMapper payRefundHeaderMapper;
    @Autowired
    protected PayTransMapper payTransMapper;

    /**
     * 企业corpId下的业务线appId
     */
    protected PayApp app(String corpId, String appId, int callbackType, String callbackBaseUrl) {
        // callbackType and callbackBaseUrl choose how the app is notified. The tests pass 2 with
        // the receiver's base URL and 1 with an empty base. Each callback URL is the base plus
        // /order, /refund, /trans or /event, the paths the receiver records.
        PayApp payApp = new PayApp();
        payApp.setAppId(appId);
        payApp.setType(1);
        // The secret contains the uid, so each app's secret differs.
        payApp.setSecret("secret" + uid);
        payApp.setCallbackType(callbackType);
        payApp.setCallbackOrderUrl(callbackBaseUrl + "/order");
        payApp.setCallbackRefundUrl(callbackBaseUrl + "/refund");
        payApp.setCallbackTransUrl(callbackBaseUrl + "/trans");
        payApp.setCallbackEventUrl(callbackBaseUrl + "/event");
        payAppMapper.insert(payApp);
        // The corp link is inserted directly rather than through addRelate, so no duplicate check
        // runs.
        PayCorpApp corpApp = new PayCorpApp();
        corpApp.setCorpId(corpId);
        corpApp.setAppId(appId);
        payCorpAppMapper.insert(corpApp);
        return payApp;
    }

    /**
     * 业务订单及其一笔支付订单
     */
    protected PayOrder order(String appId, String bizOrderNum, String amount, OrderStatus status) {
        PayOrderHeader header = new PayOrderHeader();
        header.setAppId(appId);
        header.setBizOrderNum(bizOrderNum);
        // Amounts here are decimal strings in whole units such as 100.00, while requests to the
        // services carry cents.
        header.setAmount(new BigDecimal(amount));
        // Only PAID fills in the paid amount, the PAID header status and the complete date. Every
        // other order status maps to a PAYING header.
        if (status == OrderStatus.PAID) {
            header.setPaidAmount(new BigDecimal(amount));
            header.setStatus(OrderHeaderStatus.PAID.getValue());
            header.setCompleteDate(LocalDateTime.now());
        } else {
            header.setStatus(OrderHeaderStatus.PAYING.getValue());
        }
        payOrderHeaderMapper.insert(header);
        PayOrder payOrder = new PayOrder();
        // The header is inserted first so that its generated id can link the order to it.
        payOrder.setOrderHeaderId(header.getId());
        payOrder.setAppId(appId);
        payOrder.setBizOrderNum(bizOrderNum);
        // The order number is zf plus the business order number. Tests rely on this to find
        // orders.
        payOrder.setOrderNum("zf" + bizOrderNum);
        payOrder.setTotalAmount(new BigDecimal(amount));
        payOrder.setStatus(status.getValue());
        payOrder.setChannelCode("alipay");
        payOrder.setChannelType(7);
        payOrderMapper.insert(payOrder);
        return payOrder;
    }

    /**
     * 审核通过、等退款任务处理的退款单;transAccountInfo为退款失败时转账的支付宝账户
     */
    protected PayRefundHeader approvedRefund(String appId, String bizOrderNum, String amount, String transAccountInfo) {
        PayRefundHeader header = new PayRefundHeader();
        header.setAppId(appId);
        header.setBizOrderNum(bizOrderNum);
        header.setBizRefundNum("br" + bizOrderNum);
        header.setReason("退课");
        header.setTotalAmount(new BigDecimal(amount));
        // Nothing has been refunded yet. transAccountInfo is stored exactly as given.
        header.setSuccessAmount(BigDecimal.ZERO);
        header.setStatus(RefundHeaderStatus.REFUND_INIT.getValue());
        header.setTransChannelType(PayTransChannelType.PAY_TRANS_TYPE_ALILY_TO_ALILY.getValue());
        header.setTransAccountInfo(transAccountInfo);
        payRefundHeaderMapper.insert(header);
        return header;
    }

    /**
     * 审核通过、等转账任务发出的转账单,收款人为identity
     */
    protected PayTrans approvedTrans(String appId, int transType, String transNum, String identity, String remark) {
        PayTrans trans = new PayTrans();
        trans.setAppId(appId);
        trans.setTransNum(transNum);
        trans.setBizTransNum("b" + transNum);
        trans.setRequestId("r" + transNum);
        trans.setTransType(transType);
        trans.setTransAmount(new BigDecimal("1.00"));
        // The receiver account JSON is built by string concatenation, so identity must not contain
        // quotes or backslashes.
        trans.setRevAccountInfo("{\"recAccNo\":\"" + identity + "\",\"identityType\":1,\"name\":\"张三\"}");
        trans.setRemark(remark);
        // Every transfer made here starts in DRAFT with a fixed amount of 1.00.
        trans.setStatus(TransStatus.TRANS_STATUS_DRAFT.getValue());
        payTransMapper.insert(trans);
        return trans;
    }

    /**
     * 本机的http服务,记录收到的 "路径 请求体"
     */
    protected static HttpServer receiver(BlockingQueue<String> received) throws IOException {
        // Port 0 lets the OS pick a free port, which callers read from getAddress().getPort(). The
        // server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry is the path, one space, then the body, for example "/order {...}". Tests
            // strip the first 7 characters, "/order " or "/trans ", to get the JSON.
            received.add(exchange.getRequestURI().getPath() + " " + body);
            // Every request gets a 200 with a success JSON. The tests then expect the stored
            // message status to reach SUCCESS.
            byte[] ok = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        // The server keeps running until the caller stops it, which the tests do in finally.
        server.start();
        return server;
    }

    protected static BlockingQueue<String> queue() {
        return new LinkedBlockingQueue<>();
    }

    /**
     * Checks up to 100 times with a 100 ms sleep between checks, so about 10 seconds. It returns
     * false rather than throwing, so callers assert on the result.
     */
    protected static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
