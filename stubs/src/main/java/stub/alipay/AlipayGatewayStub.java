// Stand-in for the Alipay open-platform gateway (openapi.alipay.com/gateway.do), for local runs and tests.
package stub.alipay;

import static stub.StubHttp.digits;
import static stub.StubHttp.escapeHtml;
import static stub.StubHttp.formParams;
import static stub.StubHttp.send;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.internal.util.AntCertificationUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import stub.StubHttp;

/**
 * A small in-memory Alipay open-platform gateway for certificate-mode clients
 * ({@code DefaultAlipayClient(CertAlipayRequest)} + {@code certificateExecute}).
 *
 * <p>Key material comes from {@code certDir} (see stubs/alipay/README.md): the root cert
 * {@code alipayRootCert.crt}, the gateway's cert {@code alipayCertPublicKey_RSA2.crt} with its key
 * {@code alipay_private_key.pem}, and the merchant apps it knows, one {@code appCertPublicKey_<appId>.crt} each.
 *
 * <p>{@code POST /gateway.do}: checks {@code app_cert_sn}, {@code alipay_root_cert_sn} and the RSA2 request signature,
 * answers alipay.trade.precreate / app.pay / page.pay / wap.pay / query / close / refund / fastpay.refund.query,
 * alipay.fund.trans.uni.transfer / common.query, alipay.open.auth.token.app and alipay.open.app.alipaycert.download,
 * every answer signed like the real gateway. The caller plays the buyer and the bank with:
 * <ul>
 *   <li>{@code POST /stub/pay?out_trade_no=..|trade_no=..[&app_id=..]}: a waiting order is paid and the signed
 *       {@code trade_status_sync} notification goes to the order's notify_url; answers with that URL's body.</li>
 *   <li>{@code POST /stub/refund-notify?out_trade_no=..[&out_request_no=..]}: sends the refund notification
 *       (refund_fee, out_biz_no, gmt_refund) for a refund made through alipay.trade.refund.</li>
 *   <li>{@code POST /stub/trans?out_biz_no=..&status=SUCCESS|FAIL|REFUND|DEALING[&error_code=..&fail_reason=..]}:
 *       changes a transfer and sends the signed {@code alipay.fund.trans.order.changed} notification.</li>
 *   <li>{@code POST /stub/auth?app_id=<provider app>[&redirect_uri=..]}: a merchant authorises the provider app; issues an
 *       app_auth_code (and GETs redirect_uri with app_id, source=alipay_app_auth, app_auth_code).</li>
 *   <li>{@code GET /stub/state}: orders, transfers, grants and sent notifications as JSON.</li>
 * </ul>
 * A transfer payee whose identity starts with {@code nobody} fails with sub_code PAYEE_NOT_EXIST; one starting with
 * {@code dealing} is accepted with status DEALING (finish it with /stub/trans).
 */
public class AlipayGatewayStub {

    public static final int DEFAULT_PORT = 18090;
    public static final String DEFAULT_CERT_DIR = "stubs/alipay";
    /** Transfers to a payee identity starting with this fail with sub_code PAYEE_NOT_EXIST. */
    public static final String PAYEE_NOT_EXIST_PREFIX = "nobody";
    /** Transfers to a payee identity starting with this stay DEALING until /stub/trans changes them. */
    public static final String PAYEE_DEALING_PREFIX = "dealing";

    static final String ROOT_CERT_FILE = "alipayRootCert.crt";
    static final String ALIPAY_CERT_FILE = "alipayCertPublicKey_RSA2.crt";
    static final String ALIPAY_KEY_FILE = "alipay_private_key.pem";
    static final String APP_CERT_PREFIX = "appCertPublicKey_";

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Pattern MONEY = Pattern.compile("\\d{1,9}(\\.\\d{1,2})?");
    private static final BigDecimal MIN_AMOUNT = new BigDecimal("0.01");
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("100000000");
    private static final BigDecimal MIN_ACCOUNT_TRANSFER = new BigDecimal("0.1");
    private static final int MAX_LOG = 200;

    private static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    private static final String TRADE_SUCCESS = "TRADE_SUCCESS";
    private static final String TRADE_CLOSED = "TRADE_CLOSED";
    private static final String TRADE_FINISHED = "TRADE_FINISHED";
    private static final String TO_ACCOUNT = "TRANS_ACCOUNT_NO_PWD";
    private static final String TO_BANKCARD = "TRANS_BANKCARD_NO_PWD";

    private final int requestedPort;
    private final Path certDir;

    private final String rootCertSn;
    private final String alipayCertSn;
    private final String alipayCertContent;
    private final String alipayPrivateKey;
    private final Map<String, AppCert> appCertsBySn = new LinkedHashMap<>();

    private final Object lock = new Object();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Order> ordersByQr = new LinkedHashMap<>();
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final Map<String, Grant> grantsByCode = new LinkedHashMap<>();
    private final Map<String, Grant> grantsByToken = new LinkedHashMap<>();
    private final Map<String, Grant> grantsByRefreshToken = new LinkedHashMap<>();
    private final Map<String, String> sellerIds = new LinkedHashMap<>();
    private final List<JSONObject> notificationLog = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(ThreadLocalRandom.current().nextLong(1_000_000L, 9_000_000L));

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private HttpServer server;

    public AlipayGatewayStub(int port, Path certDir) {
        this.requestedPort = port;
        this.certDir = certDir.toAbsolutePath().normalize();
        try {
            String rootContent = new String(Files.readAllBytes(this.certDir.resolve(ROOT_CERT_FILE)), UTF8);
            this.rootCertSn = AntCertificationUtil.getRootCertSN(rootContent);
            if (StringUtils.isEmpty(rootCertSn)) {
                throw new IllegalStateException(ROOT_CERT_FILE + " holds no RSA-signed certificate");
            }
            Path alipayCert = this.certDir.resolve(ALIPAY_CERT_FILE);
            this.alipayCertContent = new String(Files.readAllBytes(alipayCert), UTF8);
            this.alipayCertSn = AntCertificationUtil.getCertSN(AntCertificationUtil.getCertFromPath(alipayCert.toString()));
            this.alipayPrivateKey = pemBody(new String(Files.readAllBytes(this.certDir.resolve(ALIPAY_KEY_FILE)), UTF8));
            try (DirectoryStream<Path> files = Files.newDirectoryStream(this.certDir, APP_CERT_PREFIX + "*.crt")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    String appId = name.substring(APP_CERT_PREFIX.length(), name.length() - ".crt".length());
                    X509Certificate cert = AntCertificationUtil.getCertFromPath(file.toString());
                    String sn = AntCertificationUtil.getCertSN(cert);
                    appCertsBySn.put(sn, new AppCert(appId, sn,
                        Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the stand-in's key material in " + this.certDir, e);
        } catch (AlipayApiException e) {
            throw new IllegalStateException("cannot read a certificate in " + this.certDir, e);
        }
        if (appCertsBySn.isEmpty()) {
            throw new IllegalStateException("no " + APP_CERT_PREFIX + "<appId>.crt in " + this.certDir);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : DEFAULT_CERT_DIR);
        AlipayGatewayStub stub = new AlipayGatewayStub(port, dir);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Alipay gateway stand-in listening on http://127.0.0.1:" + stub.getPort() + "/gateway.do"
            + " (certs " + stub.certDir + ", apps " + stub.appIds() + ")");
    }

    public synchronized void start() {
        if (server == null) {
            server = StubHttp.listen(requestedPort, "alipay-stub", this::handleSafely);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            StubHttp.stop(server);
            server = null;
        }
    }

    public int getPort() {
        HttpServer s = server;
        return s == null ? requestedPort : s.getAddress().getPort();
    }

    List<String> appIds() {
        List<String> ids = new ArrayList<>();
        for (AppCert c : appCertsBySn.values()) {
            ids.add(c.appId);
        }
        return ids;
    }

    // ------------------------------------------------------------------------------------------------ HTTP plumbing

    private void handleSafely(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/gateway.do")) {
                handleGateway(ex);
            } else if (path.startsWith("/stub/")) {
                handleStub(ex, path.substring("/stub/".length()));
            } else {
                send(ex, 404, "text/plain", "Alipay gateway stand-in: POST /gateway.do, POST /stub/pay, "
                    + "/stub/refund-notify, /stub/trans, /stub/auth, GET /stub/state\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, UTF8);
    }

    // ------------------------------------------------------------------------------------------------ gateway

    private void handleGateway(HttpExchange ex) throws IOException {
        Map<String, String> p;
        try {
            p = formParams(ex);
        } catch (IllegalArgumentException e) {
            send(ex, 200, "application/json", envelope("error_response",
                new GatewayError("40002", "Invalid Arguments", "isv.invalid-parameter", e.getMessage()).toJson()));
            return;
        }
        String method = StringUtils.trimToEmpty(p.get("method"));
        String node = method.isEmpty() ? "error_response" : method.replace('.', '_') + "_response";
        JSONObject answer;
        try {
            AppCert app = checkProtocol(p);
            switch (method) {
                case "alipay.trade.precreate":
                    answer = precreate(p, ex);
                    break;
                case "alipay.trade.app.pay":
                    answer = appPay(p);
                    break;
                case "alipay.trade.page.pay":
                case "alipay.trade.wap.pay":
                    send(ex, 200, "text/html", cashierPage(createOrder(p, method), p));
                    log(method, p, "cashier page");
                    return;
                case "alipay.trade.query":
                    answer = query(p);
                    break;
                case "alipay.trade.close":
                    answer = close(p);
                    break;
                case "alipay.trade.refund":
                    answer = refund(p);
                    break;
                case "alipay.trade.fastpay.refund.query":
                    answer = refundQuery(p);
                    break;
                case "alipay.fund.trans.uni.transfer":
                    answer = uniTransfer(p);
                    break;
                case "alipay.fund.trans.common.query":
                    answer = transQuery(p);
                    break;
                case "alipay.open.auth.token.app":
                    answer = authToken(p, app);
                    break;
                case "alipay.open.app.alipaycert.download":
                    answer = certDownload(p);
                    break;
                default:
                    node = "error_response";
                    throw new GatewayError("40002", "Invalid Arguments", "isv.invalid-method",
                        "不存在的方法名 (the stand-in does not implement " + method + ")");
            }
        } catch (GatewayError e) {
            answer = e.toJson();
        }
        log(method, p, answer.getString("code") + (answer.containsKey("sub_code") ? " " + answer.getString("sub_code") : ""));
        send(ex, 200, "application/json", envelope(node, answer));
    }

    /**
     * The real response layout: the method's node first, then the cert SN and the RSA2 signature over the exact text
     * of the node's object (what the SDK's JsonConverter extracts and checks).
     */
    private String envelope(String node, JSONObject answer) {
        String content = JSON.toJSONString(answer);
        String sign = sign(content);
        return "{\"" + node + "\":" + content + ",\"alipay_cert_sn\":\"" + alipayCertSn + "\",\"sign\":\"" + sign + "\"}";
    }

    private String sign(String content) {
        try {
            return AlipaySignature.rsaSign(content, alipayPrivateKey, "UTF-8", "RSA2");
        } catch (AlipayApiException e) {
            throw new IllegalStateException("cannot sign with " + ALIPAY_KEY_FILE, e);
        }
    }

    /** Public protocol parameters, certificate serial numbers and the request signature. */
    private AppCert checkProtocol(Map<String, String> p) {
        requireProtocol(p, "method", "isv.missing-method", "缺少方法名参数");
        requireProtocol(p, "app_id", "isv.missing-app-id", "缺少AppID参数");
        requireProtocol(p, "sign", "isv.missing-signature", "缺少签名参数");
        requireProtocol(p, "sign_type", "isv.missing-signature-type", "缺少签名类型参数");
        requireProtocol(p, "timestamp", "isv.missing-timestamp", "缺少时间戳参数");
        requireProtocol(p, "version", "isv.missing-version", "缺少版本参数");
        // Only RSA2 passes here, while the real Alipay gateway also accepts requests signed with
        // sign_type RSA.
        if (!"RSA2".equals(p.get("sign_type"))) {
            throw invalidArgs("isv.invalid-signature-type", "无效的签名类型 (the stand-in verifies RSA2 only)");
        }
        try {
            LocalDateTime.parse(p.get("timestamp"), TIME);
        } catch (DateTimeParseException e) {
            throw invalidArgs("isv.invalid-timestamp", "非法的时间戳参数 (yyyy-MM-dd HH:mm:ss)");
        }
        if (StringUtils.isNotEmpty(p.get("charset")) && !"UTF-8".equalsIgnoreCase(p.get("charset"))) {
            throw invalidArgs("isv.invalid-charset", "字符集错误 (the stand-in speaks UTF-8 only)");
        }
        if (StringUtils.isNotEmpty(p.get("format")) && !"json".equalsIgnoreCase(p.get("format"))) {
            throw invalidArgs("isv.invalid-format", "无效的数据格式 (json only)");
        }
        // Any encrypt_type is refused here, while the real gateway accepts AES-encrypted
        // biz_content.
        if (StringUtils.isNotEmpty(p.get("encrypt_type"))) {
            throw invalidArgs("isv.invalid-encrypt-type", "the stand-in does not support content encryption");
        }
        // A request without app_cert_sn fails here, while the real gateway also serves apps in
        // public-key mode, which send no certificate serial numbers.
        requireProtocol(p, "app_cert_sn", "isv.missing-app-cert-sn",
            "缺少应用公钥证书序列号 (the stand-in serves certificate mode only)");
        requireProtocol(p, "alipay_root_cert_sn", "isv.missing-alipay-root-cert-sn", "缺少支付宝根证书序列号");
        AppCert app = appCertsBySn.get(p.get("app_cert_sn"));
        if (app == null) {
            throw invalidArgs("isv.invalid-app-cert-sn", "应用公钥证书序列号不存在: " + p.get("app_cert_sn")
                + " (the stand-in holds " + APP_CERT_PREFIX + "<appId>.crt for " + appIds() + ")");
        }
        if (!app.appId.equals(p.get("app_id"))) {
            throw invalidArgs("isv.invalid-app-id", "app_cert_sn " + app.sn + " 是应用 " + app.appId
                + " 的证书, 与 app_id " + p.get("app_id") + " 不符");
        }
        if (!rootCertSn.equals(p.get("alipay_root_cert_sn"))) {
            throw invalidArgs("isv.invalid-alipay-root-cert-sn", "支付宝根证书序列号不匹配: "
                + p.get("alipay_root_cert_sn") + " (expected " + rootCertSn + " of " + ROOT_CERT_FILE + ")");
        }
        Map<String, String> signed = new TreeMap<>(p);
        signed.remove("sign");
        String content = AlipaySignature.getSignContent(signed);
        boolean ok;
        try {
            ok = AlipaySignature.rsaCheck(content, p.get("sign"), app.publicKey, "UTF-8", "RSA2");
        } catch (AlipayApiException e) {
            ok = false;
        }
        if (!ok) {
            throw invalidArgs("isv.invalid-signature", "验签出错，建议检查签名字符串或签名私钥与应用公钥证书是否匹配，网关生成的验签字符串为：" + content);
        }
        return app;
    }

    private static void requireProtocol(Map<String, String> p, String key, String subCode, String subMsg) {
        if (StringUtils.isEmpty(p.get(key))) {
            throw new GatewayError("40001", "Missing Required Arguments", subCode, subMsg);
        }
    }

    private static GatewayError invalidArgs(String subCode, String subMsg) {
        return new GatewayError("40002", "Invalid Arguments", subCode, subMsg);
    }

    private static GatewayError business(String subCode, String subMsg) {
        return new GatewayError("40004", "Business Failed", subCode, subMsg);
    }

    private static JSONObject success() {
        JSONObject o = new JSONObject(true);
        o.put("code", "10000");
        o.put("msg", "Success");
        return o;
    }

    private static JSONObject biz(Map<String, String> p, String errorPrefix) {
        String raw = p.get("biz_content");
        if (StringUtils.isBlank(raw)) {
            throw business(errorPrefix + "INVALID_PARAMETER", "参数无效: 缺少biz_content");
        }
        try {
            JSONObject o = JSON.parseObject(raw);
            if (o == null) {
                throw business(errorPrefix + "INVALID_PARAMETER", "参数无效: biz_content");
            }
            return o;
        } catch (JSONException e) {
            throw business(errorPrefix + "INVALID_PARAMETER", "参数无效: biz_content不是JSON对象");
        }
    }

    private static String required(JSONObject biz, String key, String errorPrefix, int maxLength) {
        String v = biz.getString(key);
        if (StringUtils.isBlank(v)) {
            throw business(errorPrefix + "INVALID_PARAMETER", "参数无效: 缺少" + key);
        }
        if (v.length() > maxLength) {
            throw business(errorPrefix + "INVALID_PARAMETER", "参数无效: " + key + "长度超过" + maxLength);
        }
        return v;
    }

    private static BigDecimal money(JSONObject biz, String key, String errorPrefix) {
        String v = StringUtils.trimToEmpty(biz.getString(key));
        if (!MONEY.matcher(v).matches()) {
            throw business(errorPrefix + "INVALID_PARAMETER", "参数有误: " + key + " 须为元, 最多两位小数: " + v);
        }
        BigDecimal amount = new BigDecimal(v);
        if (amount.compareTo(MIN_AMOUNT) < 0 || amount.compareTo(MAX_AMOUNT) > 0) {
            throw business(errorPrefix + "INVALID_PARAMETER", "参数有误: " + key + " 须在[0.01,100000000]内: " + v);
        }
        return amount.setScale(2, RoundingMode.UNNECESSARY);
    }

    private static String yuan(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(BEIJING).truncatedTo(ChronoUnit.MILLIS);
    }

    private String newTradeNo() {
        return now().format(DAY) + "2200" + digits(sequence, 16);
    }

    private String newTransOrderId() {
        return now().format(DAY) + "110070001" + digits(sequence, 15);
    }

    private String newUserId() {
        return "2088" + digits(sequence, 12);
    }

    /** The merchant an API call acts for: the app itself, or with app_auth_token the app that authorised it. */
    private String merchantOf(Map<String, String> p) {
        String token = p.get("app_auth_token");
        if (StringUtils.isEmpty(token)) {
            return p.get("app_id");
        }
        synchronized (lock) {
            Grant g = grantsByToken.get(token);
            if (g == null || !g.providerAppId.equals(p.get("app_id"))) {
                throw new GatewayError("20001", "Insufficient Token Permissions", "aop.invalid-app-auth-token",
                    "无效的应用授权令牌 (issue one through alipay.open.auth.token.app)");
            }
            return g.authAppId;
        }
    }

    private String sellerId(String merchant) {
        synchronized (lock) {
            return sellerIds.computeIfAbsent(merchant, m -> newUserId());
        }
    }

    // ------------------------------------------------------------------------------------------------ trade APIs

    private Order createOrder(Map<String, String> p, String method) {
        String merchant = merchantOf(p);
        JSONObject biz = biz(p, "ACQ.");
        String outTradeNo = required(biz, "out_trade_no", "ACQ.", 64);
        BigDecimal total = money(biz, "total_amount", "ACQ.");
        String subject = required(biz, "subject", "ACQ.", 256);
        synchronized (lock) {
            Order existing = orders.get(merchant + "|" + outTradeNo);
            if (existing != null) {
                if (!WAIT_BUYER_PAY.equals(existing.status)) {
                    if (TRADE_CLOSED.equals(existing.status)) {
                        throw business("ACQ.TRADE_HAS_CLOSE", "交易已经关闭");
                    }
                    throw business("ACQ.TRADE_HAS_SUCCESS", "交易已被支付");
                }
                if (existing.total.compareTo(total) != 0 || !existing.subject.equals(subject)) {
                    throw business("ACQ.CONTEXT_INCONSISTENT", "交易信息被篡改");
                }
                return existing;
            }
            Order o = new Order();
            o.merchant = merchant;
            o.appId = p.get("app_id");
            o.method = method;
            o.outTradeNo = outTradeNo;
            o.tradeNo = newTradeNo();
            o.total = total;
            o.subject = subject;
            o.body = biz.getString("body");
            o.notifyUrl = p.get("notify_url");
            o.returnUrl = p.get("return_url");
            // An unpaid order waits here until it is paid or closed, because timeout_express is
            // never read, while the real gateway closes an unpaid trade once its timeout passes.
            o.status = WAIT_BUYER_PAY;
            o.gmtCreate = now();
            o.qrId = digits(sequence, 20);
            // A precreated order exists as soon as it is stored, so query and close find it at
            // once, while the real gateway answers ACQ.TRADE_NOT_EXIST for a precreated trade
            // until a buyer scans its code.
            orders.put(merchant + "|" + outTradeNo, o);
            ordersByQr.put(o.qrId, o);
            return o;
        }
    }

    private JSONObject precreate(Map<String, String> p, HttpExchange ex) {
        Order o = createOrder(p, p.get("method"));
        String host = StringUtils.defaultIfBlank(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + getPort());
        JSONObject r = success();
        r.put("out_trade_no", o.outTradeNo);
        // The qr_code points back at this server's /stub/qr/ path, while the real gateway returns
        // a code on Alipay's own domain.
        r.put("qr_code", "http://" + host + "/stub/qr/" + o.qrId);
        return r;
    }

    private JSONObject appPay(Map<String, String> p) {
        Order o = createOrder(p, p.get("method"));
        JSONObject biz = biz(p, "ACQ.");
        JSONObject r = success();
        r.put("out_trade_no", o.outTradeNo);
        r.put("trade_no", o.tradeNo);
        r.put("total_amount", yuan(o.total));
        r.put("seller_id", sellerId(o.merchant));
        if (StringUtils.isNotBlank(biz.getString("merchant_order_no"))) {
            r.put("merchant_order_no", biz.getString("merchant_order_no"));
        }
        return r;
    }

    private String cashierPage(Order o, Map<String, String> p) {
        String pay = "/stub/pay?trade_no=" + encode(o.tradeNo);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Alipay stand-in cashier</title></head><body>"
            + "<h1>Alipay stand-in cashier</h1><p>" + escapeHtml(o.subject) + "</p><p>out_trade_no "
            + escapeHtml(o.outTradeNo) + ", trade_no " + o.tradeNo + ", total_amount " + yuan(o.total) + " ("
            + escapeHtml(p.get("method")) + ")</p><form method=\"post\" action=\"" + pay
            + "\"><button type=\"submit\">Pay</button></form></body></html>";
    }

    /** Finds the order named by out_trade_no and/or trade_no; both given must name the same order. */
    private Order findOrder(String merchant, JSONObject biz) {
        String outTradeNo = biz.getString("out_trade_no");
        String tradeNo = biz.getString("trade_no");
        if (StringUtils.isAllBlank(outTradeNo, tradeNo)) {
            throw business("ACQ.INVALID_PARAMETER", "参数无效: out_trade_no和trade_no不能同时为空");
        }
        synchronized (lock) {
            Order o = null;
            if (StringUtils.isNotBlank(tradeNo)) {
                for (Order candidate : orders.values()) {
                    if (candidate.merchant.equals(merchant) && candidate.tradeNo.equals(tradeNo)) {
                        o = candidate;
                    }
                }
                if (o != null && StringUtils.isNotBlank(outTradeNo) && !o.outTradeNo.equals(outTradeNo)) {
                    o = null;
                }
            } else {
                o = orders.get(merchant + "|" + outTradeNo);
            }
            if (o == null) {
                throw business("ACQ.TRADE_NOT_EXIST", "交易不存在");
            }
            return o;
        }
    }

    private JSONObject query(Map<String, String> p) {
        String merchant = merchantOf(p);
        Order o = findOrder(merchant, biz(p, "ACQ."));
        synchronized (lock) {
            JSONObject r = success();
            r.put("trade_no", o.tradeNo);
            r.put("out_trade_no", o.outTradeNo);
            if (o.buyerLogonId != null) {
                r.put("buyer_logon_id", o.buyerLogonId);
            }
            r.put("trade_status", o.status);
            r.put("total_amount", yuan(o.total));
            String paid = o.gmtPayment == null ? "0.00" : yuan(o.total);
            r.put("buyer_pay_amount", paid);
            r.put("point_amount", "0.00");
            r.put("invoice_amount", paid);
            r.put("receipt_amount", paid);
            if (o.gmtPayment != null) {
                r.put("send_pay_date", o.gmtPayment.format(TIME));
                r.put("buyer_user_id", o.buyerUserId);
                r.put("buyer_user_type", "PRIVATE");
                JSONArray bills = new JSONArray();
                JSONObject bill = new JSONObject(true);
                bill.put("fund_channel", "ALIPAYACCOUNT");
                bill.put("amount", yuan(o.total));
                bills.add(bill);
                r.put("fund_bill_list", bills);
            }
            return r;
        }
    }

    private JSONObject close(Map<String, String> p) {
        String merchant = merchantOf(p);
        Order o = findOrder(merchant, biz(p, "ACQ."));
        synchronized (lock) {
            if (!WAIT_BUYER_PAY.equals(o.status)) {
                throw business("ACQ.TRADE_STATUS_ERROR", "交易状态不合法 (" + o.status + ")");
            }
            o.status = TRADE_CLOSED;
            o.gmtClose = now();
            JSONObject r = success();
            r.put("trade_no", o.tradeNo);
            r.put("out_trade_no", o.outTradeNo);
            return r;
        }
    }

    /** refund_fee in the answer is the trade's refunded total so far (as the real API); send_back_fee this refund. */
    private JSONObject refund(Map<String, String> p) {
        String merchant = merchantOf(p);
        JSONObject biz = biz(p, "ACQ.");
        Order o = findOrder(merchant, biz);
        BigDecimal amount = money(biz, "refund_amount", "ACQ.");
        String outRequestNo = StringUtils.defaultIfBlank(biz.getString("out_request_no"), o.outTradeNo);
        synchronized (lock) {
            Refund r = o.refunds.get(outRequestNo);
            boolean fundChange;
            if (r != null) {
                if (r.amount.compareTo(amount) != 0) {
                    throw business("ACQ.DISCORDANT_REPEAT_REQUEST", "不一致的请求: out_request_no " + outRequestNo
                        + " 已用于退款 " + yuan(r.amount));
                }
                fundChange = false;
            } else {
                if (WAIT_BUYER_PAY.equals(o.status) || (TRADE_CLOSED.equals(o.status) && o.gmtPayment == null)) {
                    throw business("ACQ.TRADE_STATUS_ERROR", "交易状态不合法 (" + o.status + ")");
                }
                if (TRADE_FINISHED.equals(o.status)) {
                    throw business("ACQ.TRADE_HAS_FINISHED", "交易已完结");
                }
                if (o.refunded.add(amount).compareTo(o.total) > 0) {
                    throw business("ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限: 已退 " + yuan(o.refunded)
                        + ", 本次 " + yuan(amount) + ", 订单 " + yuan(o.total));
                }
                r = new Refund();
                r.outRequestNo = outRequestNo;
                r.amount = amount;
                r.reason = biz.getString("refund_reason");
                r.gmtRefundPay = now();
                o.refunded = o.refunded.add(amount);
                r.refundedAfter = o.refunded;
                o.refunds.put(outRequestNo, r);
                if (o.refunded.compareTo(o.total) == 0) {
                    o.status = TRADE_CLOSED;
                    o.gmtClose = r.gmtRefundPay;
                }
                fundChange = true;
            }
            JSONObject a = success();
            a.put("trade_no", o.tradeNo);
            a.put("out_trade_no", o.outTradeNo);
            a.put("buyer_logon_id", o.buyerLogonId);
            a.put("fund_change", fundChange ? "Y" : "N");
            a.put("refund_fee", yuan(o.refunded));
            a.put("gmt_refund_pay", r.gmtRefundPay.format(TIME));
            a.put("buyer_user_id", o.buyerUserId);
            a.put("send_back_fee", yuan(r.amount));
            return a;
        }
    }

    private JSONObject refundQuery(Map<String, String> p) {
        String merchant = merchantOf(p);
        JSONObject biz = biz(p, "ACQ.");
        Order o = findOrder(merchant, biz);
        String outRequestNo = required(biz, "out_request_no", "ACQ.", 64);
        JSONArray options = biz.getJSONArray("query_options");
        synchronized (lock) {
            JSONObject a = success();
            Refund r = o.refunds.get(outRequestNo);
            if (r == null) {
                // the real API answers an empty success when it knows no such refund
                return a;
            }
            a.put("trade_no", o.tradeNo);
            a.put("out_trade_no", o.outTradeNo);
            a.put("out_request_no", r.outRequestNo);
            a.put("total_amount", yuan(o.total));
            a.put("refund_amount", yuan(r.amount));
            a.put("refund_status", "REFUND_SUCCESS");
            if (StringUtils.isNotBlank(r.reason)) {
                a.put("refund_reason", r.reason);
            }
            if (options != null && options.contains("gmt_refund_pay")) {
                a.put("gmt_refund_pay", r.gmtRefundPay.format(TIME));
            }
            return a;
        }
    }

    // ------------------------------------------------------------------------------------------------ fund APIs

    private JSONObject uniTransfer(Map<String, String> p) {
        String merchant = merchantOf(p);
        JSONObject biz = biz(p, "");
        String outBizNo = required(biz, "out_biz_no", "", 64);
        BigDecimal amount = money(biz, "trans_amount", "");
        String productCode = required(biz, "product_code", "", 64);
        String bizScene = required(biz, "biz_scene", "", 64);
        JSONObject payee = biz.getJSONObject("payee_info");
        if (payee == null) {
            throw business("INVALID_PARAMETER", "参数有误: 缺少payee_info");
        }
        String identity = required(payee, "identity", "", 100);
        String identityType = required(payee, "identity_type", "", 64);
        String name = payee.getString("name");
        if (TO_ACCOUNT.equals(productCode)) {
            if (!"ALIPAY_USER_ID".equals(identityType) && !"ALIPAY_LOGON_ID".equals(identityType)) {
                throw business("INVALID_PARAMETER", "参数有误: " + TO_ACCOUNT + " 的identity_type须为ALIPAY_USER_ID或ALIPAY_LOGON_ID");
            }
            if ("ALIPAY_LOGON_ID".equals(identityType) && StringUtils.isBlank(name)) {
                throw business("INVALID_PARAMETER", "参数有误: identity_type为ALIPAY_LOGON_ID时name必填");
            }
            if (amount.compareTo(MIN_ACCOUNT_TRANSFER) < 0) {
                throw business("EXCEED_LIMIT_SM_MIN_AMOUNT", "单笔最低转账金额0.1元");
            }
        } else if (TO_BANKCARD.equals(productCode)) {
            if (!"BANKCARD_ACCOUNT".equals(identityType)) {
                throw business("INVALID_PARAMETER", "参数有误: " + TO_BANKCARD + " 的identity_type须为BANKCARD_ACCOUNT");
            }
            if (StringUtils.isBlank(name)) {
                throw business("INVALID_PARAMETER", "参数有误: 收款方银行卡户名name必填");
            }
            JSONObject card = payee.getJSONObject("bankcard_ext_info");
            String accountType = card == null ? null : card.getString("account_type");
            if (!"1".equals(accountType) && !"2".equals(accountType)) {
                throw business("INVALID_PARAMETER", "参数有误: bankcard_ext_info.account_type须为1(对公)或2(对私)");
            }
            if ("1".equals(accountType) && StringUtils.isBlank(card.getString("inst_name"))) {
                throw business("INVALID_PARAMETER", "参数有误: 对公账户须填inst_name");
            }
        } else {
            throw business("INVALID_PARAMETER", "参数有误: 不支持的product_code " + productCode);
        }
        if (identity.startsWith(PAYEE_NOT_EXIST_PREFIX)) {
            throw business("PAYEE_NOT_EXIST", "收款账号不存在或姓名有误，建议核实账号和姓名是否准确");
        }
        synchronized (lock) {
            Transfer t = transfers.get(merchant + "|" + outBizNo);
            if (t != null) {
                if (t.amount.compareTo(amount) != 0 || !t.identity.equals(identity) || !t.productCode.equals(productCode)) {
                    throw business("PAYMENT_INFO_INCONSISTENCY", "两次请求商户单号一样，但是收款人或金额不同");
                }
            } else {
                t = new Transfer();
                t.merchant = merchant;
                t.appId = p.get("app_id");
                t.outBizNo = outBizNo;
                t.orderId = newTransOrderId();
                t.payFundOrderId = newTransOrderId();
                t.amount = amount;
                t.productCode = productCode;
                t.bizScene = bizScene;
                t.identity = identity;
                t.identityType = identityType;
                t.name = name;
                t.notifyUrl = p.get("notify_url");
                t.transDate = now();
                if (identity.startsWith(PAYEE_DEALING_PREFIX)) {
                    t.status = "DEALING";
                } else {
                    t.status = "SUCCESS";
                    t.payDate = t.transDate;
                }
                transfers.put(merchant + "|" + outBizNo, t);
            }
            JSONObject a = success();
            a.put("out_biz_no", t.outBizNo);
            a.put("order_id", t.orderId);
            a.put("pay_fund_order_id", t.payFundOrderId);
            a.put("status", t.status);
            a.put("trans_date", t.transDate.format(TIME));
            return a;
        }
    }

    /** Looks up by order_id, else pay_fund_order_id, else out_biz_no; an id given that names no transfer fails. */
    private JSONObject transQuery(Map<String, String> p) {
        String merchant = merchantOf(p);
        JSONObject biz = biz(p, "");
        String orderId = biz.getString("order_id");
        String payFundOrderId = biz.getString("pay_fund_order_id");
        String outBizNo = biz.getString("out_biz_no");
        if (StringUtils.isAllBlank(orderId, payFundOrderId, outBizNo)) {
            throw business("INVALID_PARAMETER", "参数有误: order_id、pay_fund_order_id、out_biz_no不能同时为空");
        }
        synchronized (lock) {
            Transfer t = null;
            for (Transfer candidate : transfers.values()) {
                if (!candidate.merchant.equals(merchant)) {
                    continue;
                }
                boolean match = StringUtils.isNotBlank(orderId) ? candidate.orderId.equals(orderId)
                    : StringUtils.isNotBlank(payFundOrderId) ? candidate.payFundOrderId.equals(payFundOrderId)
                    : candidate.outBizNo.equals(outBizNo);
                if (match) {
                    t = candidate;
                }
            }
            if (t == null) {
                throw business("ORDER_NOT_EXIST", "转账订单不存在");
            }
            JSONObject a = success();
            a.put("order_id", t.orderId);
            a.put("pay_fund_order_id", t.payFundOrderId);
            a.put("out_biz_no", t.outBizNo);
            a.put("trans_amount", yuan(t.amount));
            a.put("status", t.status);
            if (t.payDate != null) {
                a.put("pay_date", t.payDate.format(TIME));
            }
            if (TO_BANKCARD.equals(t.productCode)) {
                a.put("arrival_time_end", t.transDate.plusHours(2).format(TIME));
            }
            a.put("order_fee", "0.00");
            if (t.errorCode != null) {
                a.put("error_code", t.errorCode);
                a.put("fail_reason", t.failReason);
            }
            return a;
        }
    }

    // ------------------------------------------------------------------------------------------------ open APIs

    private JSONObject authToken(Map<String, String> p, AppCert app) {
        JSONObject biz = biz(p, "");
        String grantType = biz.getString("grant_type");
        Grant g;
        synchronized (lock) {
            if ("authorization_code".equals(grantType)) {
                String code = biz.getString("code");
                if (StringUtils.isBlank(code)) {
                    throw invalidArgs("isv.invalid-parameter", "参数无效: grant_type为authorization_code时code必填");
                }
                g = grantsByCode.get(code);
                if (g == null) {
                    // a code the stand-in did not issue: a merchant it has not seen authorised this app
                    g = newGrant(app.appId, null, null);
                    grantsByCode.put(code, g);
                } else if (!g.providerAppId.equals(app.appId)) {
                    throw invalidArgs("isv.invalid-parameter", "app_auth_code不属于应用 " + app.appId);
                }
                // A code that was already exchanged gets the same tokens back here, while on the
                // real gateway an app_auth_code can be used only once.
                if (g.appAuthToken == null) {
                    issueTokens(g);
                }
            } else if ("refresh_token".equals(grantType)) {
                g = grantsByRefreshToken.get(biz.getString("refresh_token"));
                if (g == null || !g.providerAppId.equals(app.appId)) {
                    throw invalidArgs("isv.invalid-parameter", "无效的refresh_token");
                }
                grantsByToken.remove(g.appAuthToken);
                grantsByRefreshToken.remove(g.appRefreshToken);
                issueTokens(g);
            } else {
                throw invalidArgs("isv.invalid-parameter", "参数无效: grant_type须为authorization_code或refresh_token");
            }
        }
        JSONObject token = new JSONObject(true);
        token.put("user_id", g.userId);
        token.put("auth_app_id", g.authAppId);
        token.put("app_auth_token", g.appAuthToken);
        token.put("app_refresh_token", g.appRefreshToken);
        // These lifetimes are fixed values, and no token is ever checked for expiry here, while
        // real tokens stop working once they expire.
        token.put("expires_in", 31536000);
        token.put("re_expires_in", 32140800);
        JSONObject a = success();
        a.putAll(token);
        JSONArray tokens = new JSONArray();
        tokens.add(token);
        a.put("tokens", tokens);
        return a;
    }

    private Grant newGrant(String providerAppId, String authAppId, String userId) {
        Grant g = new Grant();
        g.providerAppId = providerAppId;
        g.authAppId = StringUtils.isNotBlank(authAppId) ? authAppId : "2021" + digits(sequence, 12);
        g.userId = StringUtils.isNotBlank(userId) ? userId : newUserId();
        return g;
    }

    private void issueTokens(Grant g) {
        String month = now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        g.appAuthToken = month + "BB" + randomHex(32) + "E" + g.authAppId.substring(g.authAppId.length() - 2);
        g.appRefreshToken = month + "BB" + randomHex(32) + "R" + g.authAppId.substring(g.authAppId.length() - 2);
        grantsByToken.put(g.appAuthToken, g);
        grantsByRefreshToken.put(g.appRefreshToken, g);
    }

    private static String randomHex(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            b.append(Character.forDigit(ThreadLocalRandom.current().nextInt(16), 16));
        }
        return b.toString();
    }

    private JSONObject certDownload(Map<String, String> p) {
        JSONObject biz = biz(p, "");
        if (!alipayCertSn.equals(biz.getString("alipay_cert_sn"))) {
            throw business("CERT_NOT_EXIST", "证书不存在: " + biz.getString("alipay_cert_sn"));
        }
        JSONObject a = success();
        a.put("alipay_cert_content", Base64.getEncoder().encodeToString(alipayCertContent.getBytes(UTF8)));
        return a;
    }

    // ------------------------------------------------------------------------------------------------ /stub/*

    private void handleStub(HttpExchange ex, String action) throws IOException {
        Map<String, String> q;
        try {
            q = formParams(ex);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", e.getMessage() + "\n");
            return;
        }
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (action.startsWith("qr/")) {
            showQr(ex, action.substring("qr/".length()));
        } else if (action.equals("state")) {
            send(ex, 200, "application/json", JSON.toJSONString(state(), true));
        } else if (!post) {
            send(ex, 405, "text/plain", "use POST for /stub/" + action + "\n");
        } else if (action.equals("pay")) {
            pay(ex, q);
        } else if (action.equals("refund-notify")) {
            refundNotify(ex, q);
        } else if (action.equals("trans")) {
            changeTransfer(ex, q);
        } else if (action.equals("auth")) {
            authorize(ex, q);
        } else {
            send(ex, 404, "text/plain", "unknown /stub/" + action + "\n");
        }
    }

    private void showQr(HttpExchange ex, String qrId) throws IOException {
        Order o;
        synchronized (lock) {
            o = ordersByQr.get(qrId);
        }
        if (o == null) {
            send(ex, 404, "text/plain", "no order behind this qr_code\n");
            return;
        }
        JSONObject j = orderJson(o);
        j.put("pay_with", "POST /stub/pay?trade_no=" + o.tradeNo);
        send(ex, 200, "application/json", JSON.toJSONString(j, true));
    }

    private Order stubFindOrder(Map<String, String> q) {
        String outTradeNo = q.get("out_trade_no");
        String tradeNo = q.get("trade_no");
        String appId = q.get("app_id");
        if (StringUtils.isAllBlank(outTradeNo, tradeNo)) {
            throw new StubError(400, "out_trade_no or trade_no is required");
        }
        List<Order> found = new ArrayList<>();
        for (Order o : orders.values()) {
            if ((StringUtils.isBlank(outTradeNo) || o.outTradeNo.equals(outTradeNo))
                && (StringUtils.isBlank(tradeNo) || o.tradeNo.equals(tradeNo))
                && (StringUtils.isBlank(appId) || o.merchant.equals(appId) || o.appId.equals(appId))) {
                found.add(o);
            }
        }
        if (found.isEmpty()) {
            throw new StubError(404, "no such order");
        }
        if (found.size() > 1) {
            throw new StubError(409, "several apps have out_trade_no " + outTradeNo + "; add app_id or trade_no");
        }
        return found.get(0);
    }

    /** The buyer pays a waiting order; the signed trade_status_sync goes to the order's notify_url. */
    private void pay(HttpExchange ex, Map<String, String> q) throws IOException {
        Order o;
        Map<String, String> n;
        try {
            synchronized (lock) {
                o = stubFindOrder(q);
                if (!WAIT_BUYER_PAY.equals(o.status)) {
                    throw new StubError(409, "order " + o.outTradeNo + " is " + o.status + ", not " + WAIT_BUYER_PAY);
                }
                o.status = TRADE_SUCCESS;
                o.gmtPayment = now();
                o.buyerUserId = StringUtils.defaultIfBlank(q.get("buyer_id"), newUserId());
                o.buyerLogonId = StringUtils.defaultIfBlank(q.get("buyer_logon_id"), "buy***@example.com");
                n = tradeNotification(o);
            }
        } catch (StubError e) {
            send(ex, e.status, "text/plain", e.getMessage() + "\n");
            return;
        }
        deliver(ex, o.notifyUrl, n);
    }

    private Map<String, String> tradeNotification(Order o) {
        Map<String, String> n = new TreeMap<>();
        LocalDateTime t = now();
        n.put("notify_time", t.format(TIME));
        n.put("notify_type", "trade_status_sync");
        n.put("notify_id", "2024" + randomHex(28));
        n.put("app_id", o.appId);
        n.put("auth_app_id", o.merchant);
        n.put("charset", "UTF-8");
        n.put("version", "1.0");
        n.put("sign_type", "RSA2");
        n.put("trade_no", o.tradeNo);
        n.put("out_trade_no", o.outTradeNo);
        n.put("trade_status", o.status);
        n.put("total_amount", yuan(o.total));
        n.put("subject", o.subject);
        if (StringUtils.isNotBlank(o.body)) {
            n.put("body", o.body);
        }
        n.put("seller_id", sellerId(o.merchant));
        n.put("gmt_create", o.gmtCreate.format(TIME));
        if (o.gmtPayment != null) {
            String paid = yuan(o.total);
            n.put("buyer_id", o.buyerUserId);
            n.put("buyer_logon_id", o.buyerLogonId);
            n.put("buyer_pay_amount", paid);
            n.put("receipt_amount", paid);
            n.put("invoice_amount", paid);
            n.put("point_amount", "0.00");
            n.put("gmt_payment", o.gmtPayment.format(TIME));
            n.put("fund_bill_list", "[{\"amount\":\"" + paid + "\",\"fundChannel\":\"ALIPAYACCOUNT\"}]");
        }
        if (o.gmtClose != null) {
            n.put("gmt_close", o.gmtClose.format(TIME));
        }
        return n;
    }

    /** Sends the refund notification (the trade's status, refund_fee so far, out_biz_no = out_request_no). */
    private void refundNotify(HttpExchange ex, Map<String, String> q) throws IOException {
        Order o;
        Map<String, String> n;
        try {
            synchronized (lock) {
                o = stubFindOrder(q);
                if (o.refunds.isEmpty()) {
                    throw new StubError(409, "order " + o.outTradeNo + " has no refund");
                }
                Refund r;
                if (StringUtils.isNotBlank(q.get("out_request_no"))) {
                    r = o.refunds.get(q.get("out_request_no"));
                    if (r == null) {
                        throw new StubError(404, "order " + o.outTradeNo + " has no refund " + q.get("out_request_no"));
                    }
                } else {
                    r = new ArrayList<>(o.refunds.values()).get(o.refunds.size() - 1);
                }
                n = tradeNotification(o);
                n.put("out_biz_no", r.outRequestNo);
                n.put("refund_fee", yuan(r.refundedAfter));
                n.put("gmt_refund", r.gmtRefundPay.format(TIME_MS));
            }
        } catch (StubError e) {
            send(ex, e.status, "text/plain", e.getMessage() + "\n");
            return;
        }
        deliver(ex, o.notifyUrl, n);
    }

    /** The bank settles (or bounces) a transfer; alipay.fund.trans.order.changed goes to its notify_url. */
    private void changeTransfer(HttpExchange ex, Map<String, String> q) throws IOException {
        String outBizNo = q.get("out_biz_no");
        String status = StringUtils.upperCase(q.get("status"));
        if (StringUtils.isBlank(outBizNo)
            || !"SUCCESS".equals(status) && !"FAIL".equals(status) && !"REFUND".equals(status) && !"DEALING".equals(status)) {
            send(ex, 400, "text/plain", "out_biz_no and status=SUCCESS|FAIL|REFUND|DEALING are required\n");
            return;
        }
        Transfer t = null;
        Map<String, String> n;
        int matches = 0;
        synchronized (lock) {
            for (Transfer candidate : transfers.values()) {
                if (candidate.outBizNo.equals(outBizNo) && (StringUtils.isBlank(q.get("app_id"))
                    || candidate.merchant.equals(q.get("app_id")) || candidate.appId.equals(q.get("app_id")))) {
                    t = candidate;
                    matches++;
                }
            }
            n = matches == 1 ? transferNotification(t, status, q) : null;
        }
        if (matches != 1) {
            send(ex, matches == 0 ? 404 : 409, "text/plain", matches == 0 ? "no such transfer\n"
                : "several apps have out_biz_no " + outBizNo + "; add app_id\n");
            return;
        }
        deliver(ex, t.notifyUrl, n);
    }

    /** Applies the new status (caller holds the lock) and builds alipay.fund.trans.order.changed. */
    private Map<String, String> transferNotification(Transfer t, String status, Map<String, String> q) {
        t.status = status;
        if ("SUCCESS".equals(status)) {
            t.payDate = now();
            t.errorCode = null;
            t.failReason = null;
        } else if ("FAIL".equals(status)) {
            t.payDate = null;
            t.errorCode = StringUtils.defaultIfBlank(q.get("error_code"), "PAYEE_NOT_EXIST");
            t.failReason = StringUtils.defaultIfBlank(q.get("fail_reason"), "收款账号不存在或姓名有误");
        } else if ("REFUND".equals(status)) {
            t.errorCode = StringUtils.defaultIfBlank(q.get("error_code"), "BANK_RESPONSE_ERROR");
            t.failReason = StringUtils.defaultIfBlank(q.get("fail_reason"), "银行退票");
        }
        JSONObject b = new JSONObject(true);
        b.put("action_type", "DEALING".equals(status) ? "CHANGE" : "FINISH");
        b.put("biz_scene", t.bizScene);
        b.put("order_id", t.orderId);
        b.put("origin_interface", "alipay.fund.trans.uni.transfer");
        b.put("out_biz_no", t.outBizNo);
        if (t.payDate != null) {
            b.put("pay_date", t.payDate.format(TIME));
        }
        b.put("pay_fund_order_id", t.payFundOrderId);
        b.put("product_code", t.productCode);
        b.put("status", t.status);
        b.put("trans_amount", yuan(t.amount));
        if (t.errorCode != null) {
            b.put("error_code", t.errorCode);
            b.put("fail_reason", t.failReason);
        }
        Map<String, String> n = new TreeMap<>();
        n.put("notify_id", "2024" + randomHex(28));
        n.put("utc_timestamp", Long.toString(System.currentTimeMillis()));
        n.put("msg_method", "alipay.fund.trans.order.changed");
        n.put("app_id", t.appId);
        n.put("version", "1.1");
        n.put("charset", "UTF-8");
        n.put("sign_type", "RSA2");
        n.put("biz_content", JSON.toJSONString(b));
        return n;
    }

    /** A merchant authorises a provider app: issues an app_auth_code, optionally sent to redirect_uri as Alipay does. */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String appId = q.get("app_id");
        if (StringUtils.isBlank(appId) || !appIds().contains(appId)) {
            send(ex, 400, "text/plain", "app_id must be one of " + appIds() + "\n");
            return;
        }
        String code;
        Grant g;
        synchronized (lock) {
            g = newGrant(appId, q.get("auth_app_id"), q.get("user_id"));
            code = "P" + randomHex(31);
            grantsByCode.put(code, g);
        }
        String redirect = q.get("redirect_uri");
        if (StringUtils.isBlank(redirect)) {
            JSONObject a = new JSONObject(true);
            a.put("app_id", appId);
            a.put("app_auth_code", code);
            a.put("auth_app_id", g.authAppId);
            a.put("user_id", g.userId);
            send(ex, 200, "application/json", a.toJSONString());
            return;
        }
        String url = redirect + (redirect.contains("?") ? "&" : "?") + "app_id=" + encode(appId)
            + "&source=alipay_app_auth&app_auth_code=" + encode(code)
            + (StringUtils.isNotBlank(q.get("state")) ? "&state=" + encode(q.get("state")) : "");
        try {
            HttpResponse<String> r = httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .GET().build(), HttpResponse.BodyHandlers.ofString(UTF8));
            ex.getResponseHeaders().set("X-Stub-Redirect-Status", Integer.toString(r.statusCode()));
            ex.getResponseHeaders().set("X-Stub-App-Auth-Code", code);
            send(ex, 200, "text/plain", r.body());
        } catch (IOException | IllegalArgumentException e) {
            send(ex, 502, "text/plain", "redirect to " + url + " failed: " + e + "\n");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            send(ex, 502, "text/plain", "interrupted\n");
        }
    }

    /**
     * Signs a notification as the real gateway does (RSA2 over the sorted non-empty parameters without sign and
     * sign_type, what AlipaySignature.rsaCertCheckV1 checks), POSTs it as a form and answers with the target's body.
     */
    private void deliver(HttpExchange ex, String notifyUrl, Map<String, String> n) throws IOException {
        Map<String, String> content = new TreeMap<>(n);
        content.remove("sign");
        content.remove("sign_type");
        n.put("sign", sign(AlipaySignature.getSignContent(content)));
        JSONObject entry = new JSONObject(true);
        entry.put("time", now().format(TIME_MS));
        entry.put("notify_url", notifyUrl);
        entry.put("params", new LinkedHashMap<>(n));
        if (StringUtils.isBlank(notifyUrl)) {
            entry.put("result", "no notify_url");
            record(entry);
            ex.getResponseHeaders().set("X-Stub-Notify-Status", "none");
            send(ex, 200, "text/plain", "");
            return;
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : n.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(encode(e.getKey())).append('=').append(encode(StringUtils.defaultString(e.getValue())));
        }
        // The notification is posted once and the target's answer is only passed back, while the
        // real gateway keeps retrying a notification until the merchant answers with success.
        try {
            HttpResponse<String> r = httpClient.send(HttpRequest.newBuilder(URI.create(notifyUrl))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString(), UTF8)).build(),
                HttpResponse.BodyHandlers.ofString(UTF8));
            entry.put("result", r.statusCode() + " " + StringUtils.abbreviate(r.body(), 200));
            record(entry);
            ex.getResponseHeaders().set("X-Stub-Notify-Status", Integer.toString(r.statusCode()));
            send(ex, 200, "text/plain", r.body());
        } catch (IOException | IllegalArgumentException e) {
            entry.put("result", "failed: " + e);
            record(entry);
            send(ex, 502, "text/plain", "notification to " + notifyUrl + " failed: " + e + "\n");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            send(ex, 502, "text/plain", "interrupted\n");
        }
    }

    private void record(JSONObject entry) {
        synchronized (lock) {
            notificationLog.add(entry);
            if (notificationLog.size() > MAX_LOG) {
                notificationLog.remove(0);
            }
        }
    }

    private static void log(String method, Map<String, String> p, String outcome) {
        System.out.println("[alipay-stub] " + method + " app_id=" + p.get("app_id") + " -> " + outcome);
    }

    private JSONObject state() {
        synchronized (lock) {
            JSONObject s = new JSONObject(true);
            JSONArray o = new JSONArray();
            for (Order order : orders.values()) {
                o.add(orderJson(order));
            }
            s.put("orders", o);
            JSONArray t = new JSONArray();
            for (Transfer tr : transfers.values()) {
                JSONObject j = new JSONObject(true);
                j.put("app_id", tr.appId);
                j.put("merchant", tr.merchant);
                j.put("out_biz_no", tr.outBizNo);
                j.put("order_id", tr.orderId);
                j.put("pay_fund_order_id", tr.payFundOrderId);
                j.put("product_code", tr.productCode);
                j.put("identity", tr.identity);
                j.put("identity_type", tr.identityType);
                j.put("name", tr.name);
                j.put("trans_amount", yuan(tr.amount));
                j.put("status", tr.status);
                j.put("error_code", tr.errorCode);
                j.put("fail_reason", tr.failReason);
                j.put("notify_url", tr.notifyUrl);
                t.add(j);
            }
            s.put("transfers", t);
            JSONArray g = new JSONArray();
            for (Map.Entry<String, Grant> e : grantsByCode.entrySet()) {
                JSONObject j = new JSONObject(true);
                j.put("app_auth_code", e.getKey());
                j.put("app_id", e.getValue().providerAppId);
                j.put("auth_app_id", e.getValue().authAppId);
                j.put("user_id", e.getValue().userId);
                j.put("app_auth_token", e.getValue().appAuthToken);
                g.add(j);
            }
            s.put("grants", g);
            s.put("notifications", new JSONArray(new ArrayList<>(notificationLog)));
            return s;
        }
    }

    private JSONObject orderJson(Order o) {
        JSONObject j = new JSONObject(true);
        j.put("app_id", o.appId);
        j.put("merchant", o.merchant);
        j.put("method", o.method);
        j.put("out_trade_no", o.outTradeNo);
        j.put("trade_no", o.tradeNo);
        j.put("subject", o.subject);
        j.put("total_amount", yuan(o.total));
        j.put("trade_status", o.status);
        j.put("refunded", yuan(o.refunded));
        List<String> refunds = new ArrayList<>();
        for (Refund r : o.refunds.values()) {
            refunds.add(r.outRequestNo + "=" + yuan(r.amount));
        }
        j.put("refunds", Collections.unmodifiableList(refunds));
        j.put("gmt_create", o.gmtCreate.format(TIME));
        j.put("gmt_payment", o.gmtPayment == null ? null : o.gmtPayment.format(TIME));
        j.put("notify_url", o.notifyUrl);
        return j;
    }

    private static String pemBody(String pem) {
        if (pem.contains("RSA PRIVATE KEY")) {
            throw new IllegalStateException(ALIPAY_KEY_FILE + " must be PKCS#8 (BEGIN PRIVATE KEY)");
        }
        return pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    }

    // ------------------------------------------------------------------------------------------------ state types

    private static final class AppCert {
        final String appId;
        final String sn;
        final String publicKey;

        AppCert(String appId, String sn, String publicKey) {
            this.appId = appId;
            this.sn = sn;
            this.publicKey = publicKey;
        }
    }

    private static final class Order {
        String merchant;
        String appId;
        String method;
        String outTradeNo;
        String tradeNo;
        BigDecimal total;
        String subject;
        String body;
        String notifyUrl;
        String returnUrl;
        String qrId;
        String status;
        LocalDateTime gmtCreate;
        LocalDateTime gmtPayment;
        LocalDateTime gmtClose;
        String buyerUserId;
        String buyerLogonId;
        BigDecimal refunded = BigDecimal.ZERO.setScale(2);
        final Map<String, Refund> refunds = new LinkedHashMap<>();
    }

    private static final class Refund {
        String outRequestNo;
        BigDecimal amount;
        BigDecimal refundedAfter;
        String reason;
        LocalDateTime gmtRefundPay;
    }

    private static final class Transfer {
        String merchant;
        String appId;
        String outBizNo;
        String orderId;
        String payFundOrderId;
        BigDecimal amount;
        String productCode;
        String bizScene;
        String identity;
        String identityType;
        String name;
        String notifyUrl;
        String status;
        String errorCode;
        String failReason;
        LocalDateTime transDate;
        LocalDateTime payDate;
    }

    private static final class Grant {
        String providerAppId;
        String authAppId;
        String userId;
        String appAuthToken;
        String appRefreshToken;
    }

    /** An answer with code/msg/sub_code/sub_msg, in the method's response node like the real gateway. */
    private static final class GatewayError extends RuntimeException {
        final String code;
        final String msg;
        final String subCode;
        final String subMsg;

        GatewayError(String code, String msg, String subCode, String subMsg) {
            super(subCode + ": " + subMsg, null, false, false);
            this.code = code;
            this.msg = msg;
            this.subCode = subCode;
            this.subMsg = subMsg;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject(true);
            o.put("code", code);
            o.put("msg", msg);
            o.put("sub_code", subCode);
            o.put("sub_msg", subMsg);
            return o;
        }
    }

    private static final class StubError extends RuntimeException {
        final int status;

        StubError(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }
}
