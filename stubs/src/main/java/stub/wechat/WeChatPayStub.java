// Stand-in for the WeChat Pay API v2 merchant gateway (api.mch.weixin.qq.com, XML protocol), for local runs and tests.
package stub.wechat;

import static stub.StubHttp.digits;
import static stub.StubHttp.escapeHtml;
import static stub.StubHttp.formParams;
import static stub.StubHttp.randomAlnum;
import static stub.StubHttp.send;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import stub.StubHttp;

/**
 * A small in-memory WeChat Pay API v2 gateway: the XML protocol of {@code api.mch.weixin.qq.com}, over plain http.
 *
 * <p>The merchants it knows and their API keys are given to it ({@code mch_id -> key}). Every request is checked like the
 * real API: {@code appid}/{@code mch_id} (for transfers {@code mch_appid}/{@code mchid}), {@code nonce_str} and the
 * signature over the sorted non-empty fields plus {@code &key=<key>}: HMAC-SHA256 when {@code sign_type=HMAC-SHA256},
 * MD5 when it is absent or MD5; the two enterprise-payment APIs take MD5 only. An unknown merchant, a missing or wrong
 * sign answers {@code return_code=FAIL}. Every {@code return_code=SUCCESS} answer of the five pay APIs is signed with the
 * request's sign type and the merchant's key; the enterprise-payment answers are not signed (as the real ones).
 *
 * <ul>
 *   <li>{@code POST /pay/unifiedorder} (NATIVE, APP, MWEB, JSAPI), {@code /pay/orderquery}, {@code /pay/closeorder},
 *       {@code /secapi/pay/refund}, {@code /pay/refundquery}, {@code /mmpaymkttransfers/promotion/transfers},
 *       {@code /mmpaymkttransfers/gettransferinfo}.</li>
 *   <li>{@code POST /stub/pay?out_trade_no=..|prepay_id=..[&mch_id=..&sub_mch_id=..&openid=..&bank_type=..&resend=true]}:
 *       the buyer pays a NOTPAY order; the signed pay notification goes to its notify_url; answers with that body.</li>
 *   <li>Refunds are PROCESSING when answered and SUCCESS right after; the refund notification (req_info encrypted with
 *       AES-256-ECB, key = md5(merchant key)) then goes to the refund's notify_url, retried until acknowledged.
 *       {@code POST /stub/refund-mode?auto=false} keeps new refunds PROCESSING;
 *       {@code POST /stub/refund?out_refund_no=..&status=SUCCESS|REFUNDCLOSE|CHANGE[&notify=false]} changes one and notifies;
 *       {@code POST /stub/refund-notify?out_refund_no=..} sends the notification again.</li>
 *   <li>{@code POST /stub/trans?partner_trade_no=..&status=SUCCESS|FAILED[&reason=..]}: settles a PROCESSING transfer
 *       (WeChat sends no transfer notification).</li>
 *   <li>{@code GET /stub/checkmweb?prepay_id=..}: the H5 cashier page behind mweb_url. {@code GET /stub/state}: orders,
 *       refunds, transfers and sent notifications as JSON.</li>
 * </ul>
 * A transfer to an openid starting with {@code nobody} fails with err_code V2_ACCOUNT_SIMPLE_BAN; one starting with
 * {@code dealing} is accepted and stays PROCESSING until /stub/trans settles it; any other is SUCCESS at once.
 * Times are Beijing time, as with the real API.
 */
public class WeChatPayStub {

    public static final int DEFAULT_PORT = 18091;
    public static final String DEFAULT_MCH_ID = "1900000001";
    public static final String DEFAULT_KEY = "8a3f0c6e2b9d4f7a1c5e0b2d6f8a9c3e";
    /** Transfers to an openid starting with this fail with err_code {@value #PAYEE_BANNED_CODE}. */
    public static final String PAYEE_BANNED_PREFIX = "nobody";
    public static final String PAYEE_BANNED_CODE = "V2_ACCOUNT_SIMPLE_BAN";
    public static final String PAYEE_BANNED_DES = "无法给未实名用户付款";
    /** Transfers to an openid starting with this stay PROCESSING until /stub/trans settles them. */
    public static final String PAYEE_PROCESSING_PREFIX = "dealing";

    /** When a refund notification is sent (ms after the refund settles), until one is acknowledged with SUCCESS. */
    static final long[] REFUND_NOTIFY_DELAYS_MS = {0L, 1_000L, 3_000L, 10_000L, 30_000L};

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
        .withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Pattern FEN = Pattern.compile("[1-9]\\d{0,9}");
    private static final Pattern OUT_NO = Pattern.compile("[0-9A-Za-z_\\-|*@]{1,32}");
    private static final Pattern REFUND_NO = Pattern.compile("[0-9A-Za-z_\\-|*@]{1,64}");
    private static final Pattern TRANS_NO = Pattern.compile("[0-9A-Za-z_]{1,32}");
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]{2,45}");
    private static final Pattern DIGITS = Pattern.compile("-?\\d+");
    private static final long MIN_TRANSFER_FEN = 30L;
    private static final int MAX_LOG = 200;
    private static final int REFUNDS_PER_PAGE = 10;

    private static final String SUCCESS = "SUCCESS";
    private static final String FAIL = "FAIL";
    private static final String HMAC_SHA256 = "HMAC-SHA256";
    private static final String MD5 = "MD5";

    private static final String NOTPAY = "NOTPAY";
    private static final String CLOSED = "CLOSED";
    private static final String REFUND = "REFUND";
    private static final String PROCESSING = "PROCESSING";
    private static final String REFUNDCLOSE = "REFUNDCLOSE";
    private static final String CHANGE = "CHANGE";
    private static final String FAILED = "FAILED";

    /**
     * Only these seven v2 paths are served. Others that WeChat Pay offers, such as /pay/micropay,
     * /pay/reverse or /pay/downloadbill, are not in this list, so a request to them falls through
     * to the 404 text in handleSafely.
     */
    private enum Api {
        UNIFIEDORDER("/pay/unifiedorder", false),
        ORDERQUERY("/pay/orderquery", false),
        CLOSEORDER("/pay/closeorder", false),
        REFUND("/secapi/pay/refund", false),
        REFUNDQUERY("/pay/refundquery", false),
        TRANSFERS("/mmpaymkttransfers/promotion/transfers", true),
        GETTRANSFERINFO("/mmpaymkttransfers/gettransferinfo", true);

        final String path;
        /** Enterprise payment: MD5 only, answers not signed, errors carry err_code too. */
        final boolean transfer;

        Api(String path, boolean transfer) {
            this.path = path;
            this.transfer = transfer;
        }

        static Api of(String path) {
            for (Api a : values()) {
                if (a.path.equals(path)) {
                    return a;
                }
            }
            return null;
        }
    }

    private final int requestedPort;
    private final Map<String, String> mchKeys;

    private final Object lock = new Object();
    /** mch_id|sub_mch_id|out_trade_no. */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** mch_id|sub_mch_id|out_refund_no. */
    private final Map<String, Refund> refundsByNo = new LinkedHashMap<>();
    /** mch_id|partner_trade_no. */
    private final Map<String, Transfer> transfers = new LinkedHashMap<>();
    private final List<JSONObject> notificationLog = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(ThreadLocalRandom.current().nextLong(1_000_000L, 9_000_000L));
    private volatile boolean autoSettleRefunds = true;

    /** HTTP/1.1 like the real notifications (no h2c upgrade headers). */
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(5)).build();
    private HttpServer server;
    private ScheduledExecutorService notifier;

    public WeChatPayStub(int port, Map<String, String> mchKeys) {
        if (mchKeys == null || mchKeys.isEmpty()) {
            throw new IllegalArgumentException("at least one merchant (mch_id -> API key) is needed");
        }
        Map<String, String> keys = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : mchKeys.entrySet()) {
            if (StringUtils.isBlank(e.getKey()) || e.getValue() == null || e.getValue().length() != 32) {
                throw new IllegalArgumentException("merchant " + e.getKey() + ": the API key must be 32 characters");
            }
            keys.put(e.getKey().trim(), e.getValue());
        }
        this.requestedPort = port;
        this.mchKeys = Collections.unmodifiableMap(keys);
    }

    /** Arguments: [port (default 18091)] [mchId=key ...] (default merchant 1900000001). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Map<String, String> keys = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("merchants are given as mchId=key, not " + args[i]);
            }
            keys.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if (keys.isEmpty()) {
            keys.put(DEFAULT_MCH_ID, DEFAULT_KEY);
        }
        WeChatPayStub stub = new WeChatPayStub(port, keys);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("WeChat Pay API v2 stand-in listening on http://127.0.0.1:" + stub.getPort()
            + " (merchants " + stub.mchKeys.keySet() + ")");
    }

    public synchronized void start() {
        if (server == null) {
            server = StubHttp.listen(requestedPort, "wechat-stub", this::handleSafely);
            notifier = Executors.newSingleThreadScheduledExecutor(StubHttp.daemon("wechat-stub-notify"));
        }
    }

    public synchronized void stop() {
        if (server != null) {
            StubHttp.stop(server);
            notifier.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        HttpServer s = server;
        return s == null ? requestedPort : s.getAddress().getPort();
    }

    /** false: new refunds stay PROCESSING until /stub/refund changes them (default true: SUCCESS right after the answer). */
    public void setAutoSettleRefunds(boolean auto) {
        this.autoSettleRefunds = auto;
    }

    // ------------------------------------------------------------------------------------------------ HTTP plumbing

    private void handleSafely(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Api api = Api.of(path);
            if (api != null) {
                handleApi(ex, api);
            } else if (path.startsWith("/stub/")) {
                handleStub(ex, path.substring("/stub/".length()));
            } else {
                send(ex, 404, "text/plain", "WeChat Pay API v2 stand-in: POST /pay/unifiedorder, /pay/orderquery, "
                    + "/pay/closeorder, /secapi/pay/refund, /pay/refundquery, /mmpaymkttransfers/promotion/transfers, "
                    + "/mmpaymkttransfers/gettransferinfo; POST /stub/pay, /stub/refund, /stub/refund-notify, "
                    + "/stub/refund-mode, /stub/trans; GET /stub/state, /stub/checkmweb\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------------------------------------ XML and signing

    /** {@code <xml><k>v</k>..</xml>} children as a map; DTDs and external entities refused. */
    static Map<String, String> xmlToMap(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // no "[Fatal Error]" lines on stderr
            Document doc = b.parse(new ByteArrayInputStream(xml.getBytes(UTF8)));
            Element root = doc.getDocumentElement();
            Map<String, String> m = new LinkedHashMap<>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    m.put(n.getNodeName(), n.getTextContent());
                }
            }
            return m;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
    }

    /** Values in CDATA (digits bare), null values left out, like the real API's XML. */
    static String mapToXml(Map<String, String> m, String root) {
        StringBuilder b = new StringBuilder("<").append(root).append('>');
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            b.append('<').append(e.getKey()).append('>');
            if (DIGITS.matcher(e.getValue()).matches()) {
                b.append(e.getValue());
            } else {
                b.append("<![CDATA[").append(e.getValue().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
            }
            b.append("</").append(e.getKey()).append('>');
        }
        return b.append("</").append(root).append('>').toString();
    }

    /** k=v&.. over the non-blank fields except sign, in key order, then &key=<key> (what WXPayUtil signs). */
    static String signContent(Map<String, String> data, String key) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(data).entrySet()) {
            if ("sign".equals(e.getKey()) || e.getValue() == null || e.getValue().trim().isEmpty()) {
                continue;
            }
            b.append(e.getKey()).append('=').append(e.getValue().trim()).append('&');
        }
        return b.append("key=").append(key).toString();
    }

    static String sign(Map<String, String> data, String key, String signType) {
        String content = signContent(data, key);
        try {
            byte[] digest;
            if (HMAC_SHA256.equals(signType)) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA256"));
                digest = mac.doFinal(content.getBytes(UTF8));
            } else {
                digest = MessageDigest.getInstance("MD5").digest(content.getBytes(UTF8));
            }
            return hex(digest).toUpperCase(Locale.ROOT);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) {
            b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return b.toString();
    }

    /** req_info of the refund notification: Base64(AES-256-ECB/PKCS5Padding(xml)), key = lowercase hex md5(API key). */
    static String encryptReqInfo(String plainXml, String apiKey) {
        try {
            String aesKey = hex(MessageDigest.getInstance("MD5").digest(apiKey.getBytes(UTF8)));
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(UTF8), "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plainXml.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nonce() {
        return randomAlnum(32);
    }

    // ------------------------------------------------------------------------------------------------ API dispatch

    private void handleApi(HttpExchange ex, Api api) throws IOException {
        Map<String, String> req = null;
        Map<String, String> answer;
        List<Runnable> afterAnswer = new ArrayList<>();
        Caller caller = null;
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                throw new ProtocolError("REQUIRE_POST_METHOD", "请使用post方法");
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (body.length == 0) {
                throw new ProtocolError("POST_DATA_EMPTY", "post数据为空");
            }
            String xml;
            try {
                xml = UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
            } catch (CharacterCodingException e) {
                throw new ProtocolError("NOT_UTF8", "编码格式错误，请使用UTF-8编码格式");
            }
            req = xmlToMap(xml);
            if (req == null) {
                throw new ProtocolError(api.transfer ? "XML_ERROR" : "XML_FORMAT_ERROR", "XML格式错误");
            }
            // No client certificate is asked for on any path. WeChat Pay, by contrast, requires
            // the merchant's API certificate for /secapi/pay/refund and for both
            // enterprise-payment paths, so a missing or wrong certificate never fails here.
            caller = authenticate(api, req);
            try {
                switch (api) {
                    case UNIFIEDORDER:
                        answer = unifiedOrder(caller, req, ex);
                        break;
                    case ORDERQUERY:
                        answer = orderQuery(caller, req);
                        break;
                    case CLOSEORDER:
                        answer = closeOrder(caller, req);
                        break;
                    case REFUND:
                        answer = refund(caller, req, afterAnswer);
                        break;
                    case REFUNDQUERY:
                        answer = refundQuery(caller, req);
                        break;
                    case TRANSFERS:
                        answer = transfers(caller, req);
                        break;
                    default:
                        answer = transferInfo(caller, req);
                        break;
                }
            } catch (BizError e) {
                answer = api.transfer ? transferBase(api, caller, req) : base(caller);
                if (api.transfer) {
                    // enterprise payment repeats the reason in return_msg
                    answer.put("return_msg", e.des);
                }
                answer.put("result_code", FAIL);
                answer.put("err_code", e.code);
                answer.put("err_code_des", e.des);
            }
            if (!api.transfer) {
                answer.put("sign", sign(answer, caller.key, caller.signType));
            }
        } catch (ProtocolError e) {
            answer = new LinkedHashMap<>();
            answer.put("return_code", FAIL);
            answer.put("return_msg", e.getMessage());
            if (api.transfer) {
                answer.put("result_code", FAIL);
                answer.put("err_code", e.code);
                answer.put("err_code_des", e.getMessage());
            }
        }
        log(api.path, req, answer);
        send(ex, 200, "text/xml", mapToXml(answer, "xml"));
        for (Runnable r : afterAnswer) {
            r.run();
        }
    }

    /** Merchant, key and signature; the caller's identity for the business part. */
    private Caller authenticate(Api api, Map<String, String> req) {
        String appIdField = api == Api.TRANSFERS ? "mch_appid" : "appid";
        String mchField = api == Api.TRANSFERS ? "mchid" : "mch_id";
        Caller c = new Caller();
        c.appId = req.get(appIdField);
        c.mchId = req.get(mchField);
        if (StringUtils.isBlank(c.appId)) {
            throw new ProtocolError("PARAM_ERROR", "缺少参数" + appIdField);
        }
        if (StringUtils.isBlank(c.mchId)) {
            throw new ProtocolError("PARAM_ERROR", "缺少参数" + mchField);
        }
        // Only whether the merchant is known and the signature matches are checked. Any appid is
        // accepted with any known mch_id, unlike WeChat Pay, which rejects an appid that is not
        // bound to the merchant.
        c.key = mchKeys.get(c.mchId);
        if (c.key == null) {
            throw new ProtocolError(api.transfer ? "NO_AUTH" : "MCHID_NOT_EXIST", "商户号" + mchField + "不存在");
        }
        String nonceStr = req.get("nonce_str");
        if (StringUtils.isBlank(nonceStr)) {
            throw new ProtocolError("PARAM_ERROR", "缺少参数nonce_str");
        }
        if (nonceStr.length() > 32) {
            throw new ProtocolError("PARAM_ERROR", "nonce_str参数长度有误");
        }
        String signType = StringUtils.defaultIfEmpty(req.get("sign_type"), MD5);
        if (api.transfer && !MD5.equals(signType)) {
            throw new ProtocolError("SIGN_ERROR", "签名类型错误，企业付款接口只支持MD5签名");
        }
        if (!MD5.equals(signType) && !HMAC_SHA256.equals(signType)) {
            throw new ProtocolError("SIGN_ERROR", "sign_type参数错误，只支持MD5和HMAC-SHA256");
        }
        c.signType = signType;
        String sign = req.get("sign");
        if (StringUtils.isBlank(sign)) {
            throw new ProtocolError(api.transfer ? "SIGN_ERROR" : "SIGNERROR", "缺少参数sign");
        }
        if (!sign(req, c.key, signType).equals(sign)) {
            System.out.println("[wechat-stub] " + api.path + " " + mchField + "=" + c.mchId + ": " + signType
                + " sign mismatch, signed string was " + StringUtils.removeEnd(signContent(req, c.key), c.key) + "***");
            throw new ProtocolError(api.transfer ? "SIGN_ERROR" : "SIGNERROR", "签名错误");
        }
        c.subMchId = StringUtils.trimToEmpty(req.get("sub_mch_id"));
        c.subAppId = req.get("sub_appid");
        if (api.transfer) {
            // enterprise payment has no service-provider mode; sub_* fields are ignored
            c.subMchId = "";
            c.subAppId = null;
        }
        return c;
    }

    /** The common part of a signed pay-API answer (the sign is added last). */
    private static Map<String, String> base(Caller c) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("return_code", SUCCESS);
        a.put("return_msg", "OK");
        a.put("appid", c.appId);
        a.put("mch_id", c.mchId);
        if (!c.subMchId.isEmpty()) {
            a.put("sub_mch_id", c.subMchId);
            if (StringUtils.isNotBlank(c.subAppId)) {
                a.put("sub_appid", c.subAppId);
            }
        }
        a.put("nonce_str", nonce());
        return a;
    }

    private static Map<String, String> transferBase(Api api, Caller c, Map<String, String> req) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("return_code", SUCCESS);
        if (api == Api.TRANSFERS) {
            a.put("return_msg", "");
            a.put("mch_appid", c.appId);
            a.put("mchid", c.mchId);
            if (StringUtils.isNotBlank(req.get("device_info"))) {
                a.put("device_info", req.get("device_info"));
            }
            a.put("nonce_str", nonce());
        } else {
            a.put("return_msg", "获取成功");
            a.put("appid", c.appId);
            a.put("mch_id", c.mchId);
        }
        return a;
    }

    private static String required(Map<String, String> req, String name, int maxLength) {
        String v = req.get(name);
        if (StringUtils.isBlank(v)) {
            throw new ProtocolError("PARAM_ERROR", "缺少参数" + name);
        }
        if (v.length() > maxLength) {
            throw new ProtocolError("PARAM_ERROR", name + "参数长度有误");
        }
        return v;
    }

    private static long fen(Map<String, String> req, String name) {
        String v = required(req, name, 10);
        if (!FEN.matcher(v).matches() || Long.parseLong(v) > Integer.MAX_VALUE) {
            throw new ProtocolError("PARAM_ERROR", name + "参数格式错误");
        }
        return Long.parseLong(v);
    }

    private static boolean validIp(String ip) {
        return IPV4.matcher(ip).matches() || (ip.indexOf(':') >= 0 && IPV6.matcher(ip).matches());
    }

    private static LocalDateTime now() {
        return LocalDateTime.now(BEIJING).truncatedTo(ChronoUnit.SECONDS);
    }

    private static String orderKey(String mchId, String subMchId, String outTradeNo) {
        return mchId + "|" + subMchId + "|" + outTradeNo;
    }

    // ------------------------------------------------------------------------------------------------ pay APIs

    private Map<String, String> unifiedOrder(Caller c, Map<String, String> req, HttpExchange ex) {
        String body = required(req, "body", 128);
        String outTradeNo = required(req, "out_trade_no", 32);
        if (!OUT_NO.matcher(outTradeNo).matches()) {
            throw new ProtocolError("PARAM_ERROR", "out_trade_no参数格式错误");
        }
        long totalFee = fen(req, "total_fee");
        String ip = required(req, "spbill_create_ip", 64);
        if (!validIp(ip)) {
            throw new ProtocolError("PARAM_ERROR", "invalid spbill_create_ip");
        }
        // Only the scheme of notify_url is checked. WeChat Pay also requires the URL to carry no
        // query parameters; here a URL with a query string is stored and posted to as given.
        String notifyUrl = required(req, "notify_url", 256);
        if (!notifyUrl.startsWith("http://") && !notifyUrl.startsWith("https://")) {
            throw new ProtocolError("PARAM_ERROR", "notify_url参数格式错误");
        }
        String tradeType = required(req, "trade_type", 16);
        String openid = req.get("openid");
        String subOpenid = req.get("sub_openid");
        switch (tradeType) {
            case "NATIVE":
                if (StringUtils.isBlank(req.get("product_id"))) {
                    throw new ProtocolError("PARAM_ERROR", "NATIVE支付必须传product_id");
                }
                break;
            case "JSAPI":
                if (StringUtils.isAllBlank(openid, subOpenid)) {
                    throw new ProtocolError("PARAM_ERROR", "JSAPI支付必须传openid");
                }
                if (StringUtils.isNotBlank(subOpenid) && StringUtils.isBlank(c.subAppId)) {
                    throw new ProtocolError("PARAM_ERROR", "sub_openid须与sub_appid一起使用");
                }
                break;
            case "MWEB":
                if (StringUtils.isBlank(req.get("scene_info"))) {
                    throw new ProtocolError("PARAM_ERROR", "MWEB支付必须传scene_info");
                }
                break;
            case "APP":
                break;
            default:
                throw new ProtocolError("PARAM_ERROR", "trade_type参数格式错误"
                    + ("MICROPAY".equals(tradeType) ? "，付款码支付请调用/pay/micropay" : ""));
        }
        if (StringUtils.isNotEmpty(req.get("fee_type")) && !"CNY".equals(req.get("fee_type"))) {
            throw new ProtocolError("PARAM_ERROR", "fee_type参数错误，只支持CNY");
        }
        LocalDateTime timeExpire = null;
        if (StringUtils.isNotEmpty(req.get("time_expire"))) {
            try {
                timeExpire = LocalDateTime.parse(req.get("time_expire"), COMPACT);
            } catch (DateTimeParseException e) {
                throw new ProtocolError("PARAM_ERROR", "time_expire参数格式错误，格式为yyyyMMddHHmmss");
            }
            if (timeExpire.isBefore(now().plusMinutes(5))) {
                throw new ProtocolError("PARAM_ERROR", "time_expire时间过短，刷卡至少1分钟，其他5分钟");
            }
        }
        synchronized (lock) {
            String key = orderKey(c.mchId, c.subMchId, outTradeNo);
            Order o = orders.get(key);
            if (o != null) {
                if (!NOTPAY.equals(o.state) && !CLOSED.equals(o.state)) {
                    throw new BizError("ORDERPAID", "该订单已支付");
                }
                if (CLOSED.equals(o.state)) {
                    throw new BizError("ORDERCLOSED", "该订单已关闭，请使用新的商户订单号下单");
                }
                if (o.totalFee != totalFee || !o.body.equals(body) || !o.tradeType.equals(tradeType)
                    || !StringUtils.equals(o.openid, openid) || !StringUtils.equals(o.subOpenid, subOpenid)) {
                    throw new BizError("INVALID_REQUEST", "201 商户订单号重复");
                }
                // the same order again: the real API hands out the same prepay_id
            } else {
                o = new Order();
                o.mchId = c.mchId;
                o.subMchId = c.subMchId;
                o.appId = c.appId;
                o.subAppId = c.subAppId;
                o.outTradeNo = outTradeNo;
                o.body = body;
                o.attach = req.get("attach");
                o.totalFee = totalFee;
                o.notifyUrl = notifyUrl;
                o.tradeType = tradeType;
                o.productId = req.get("product_id");
                o.openid = openid;
                o.subOpenid = subOpenid;
                o.spbillCreateIp = ip;
                o.timeExpire = timeExpire;
                o.signType = c.signType;
                o.state = NOTPAY;
                o.created = now();
                o.prepayId = "wx" + o.created.format(COMPACT) + randomAlnum(16).toLowerCase(Locale.ROOT) + "0000";
                if ("NATIVE".equals(tradeType)) {
                    o.codeUrl = "weixin://wxpay/bizpayurl?pr=" + randomAlnum(7);
                } else if ("MWEB".equals(tradeType)) {
                    String host = StringUtils.defaultIfBlank(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + getPort());
                    o.mwebUrl = "http://" + host + "/stub/checkmweb?prepay_id=" + o.prepayId + "&package="
                        + digits(sequence, 10);
                }
                orders.put(key, o);
            }
            Map<String, String> a = base(c);
            a.put("result_code", SUCCESS);
            a.put("trade_type", o.tradeType);
            a.put("prepay_id", o.prepayId);
            a.put("code_url", o.codeUrl);
            a.put("mweb_url", o.mwebUrl);
            return a;
        }
    }

    /** By transaction_id if given, else out_trade_no, within the caller's merchant (and sub-merchant). */
    private Order findOrder(Caller c, Map<String, String> req) {
        String transactionId = req.get("transaction_id");
        String outTradeNo = req.get("out_trade_no");
        if (StringUtils.isAllBlank(transactionId, outTradeNo)) {
            throw new ProtocolError("PARAM_ERROR", "transaction_id、out_trade_no至少填一个");
        }
        if (StringUtils.isNotBlank(transactionId)) {
            for (Order o : orders.values()) {
                if (o.mchId.equals(c.mchId) && o.subMchId.equals(c.subMchId) && transactionId.equals(o.transactionId)) {
                    return o;
                }
            }
            return null;
        }
        return orders.get(orderKey(c.mchId, c.subMchId, outTradeNo));
    }

    private static boolean paid(Order o) {
        return o.transactionId != null;
    }

    /** REFUND once a refund is made (and not closed), else the stored state. */
    private static String tradeState(Order o) {
        if (paid(o)) {
            for (Refund r : o.refunds.values()) {
                if (!REFUNDCLOSE.equals(r.status)) {
                    return REFUND;
                }
            }
        }
        return o.state;
    }

    private static String tradeStateDesc(String state) {
        switch (state) {
            case NOTPAY:
                return "订单未支付";
            case SUCCESS:
                return "支付成功";
            case CLOSED:
                return "订单已关闭";
            default:
                return "订单发生过退款，退款详情请查询退款单";
        }
    }

    private Map<String, String> orderQuery(Caller c, Map<String, String> req) {
        synchronized (lock) {
            Order o = findOrder(c, req);
            if (o == null) {
                throw new BizError("ORDERNOTEXIST", "订单不存在");
            }
            String state = tradeState(o);
            Map<String, String> a = base(c);
            a.put("result_code", SUCCESS);
            a.put("out_trade_no", o.outTradeNo);
            a.put("attach", o.attach);
            a.put("trade_state", state);
            a.put("trade_state_desc", tradeStateDesc(state));
            if (paid(o)) {
                a.put("openid", o.payerOpenid);
                // Always "N" in this stub. WeChat Pay reports whether the payer follows the
                // account, so code that branches on is_subscribe only ever sees the unsubscribed
                // case.
                a.put("is_subscribe", "N");
                if (StringUtils.isNotBlank(o.subOpenid)) {
                    a.put("sub_openid", o.subOpenid);
                    a.put("sub_is_subscribe", "N");
                }
                a.put("trade_type", o.tradeType);
                a.put("bank_type", o.bankType);
                a.put("total_fee", Long.toString(o.totalFee));
                a.put("fee_type", "CNY");
                // No coupons or discounts exist in this stub, so cash_fee always equals total_fee.
                // In the refund answer, cash_refund_fee likewise equals refund_fee and
                // coupon_refund_fee is "0".
                a.put("cash_fee", Long.toString(o.totalFee));
                a.put("cash_fee_type", "CNY");
                a.put("transaction_id", o.transactionId);
                a.put("time_end", o.timeEnd.format(COMPACT));
            }
            return a;
        }
    }

    private Map<String, String> closeOrder(Caller c, Map<String, String> req) {
        String outTradeNo = required(req, "out_trade_no", 32);
        synchronized (lock) {
            Order o = orders.get(orderKey(c.mchId, c.subMchId, outTradeNo));
            if (o == null) {
                throw new BizError("ORDERNOTEXIST", "订单不存在");
            }
            if (paid(o)) {
                throw new BizError("ORDERPAID", "订单已支付，不能发起关单");
            }
            if (CLOSED.equals(o.state)) {
                throw new BizError("ORDERCLOSED", "订单已关闭，无法重复关闭");
            }
            // The order is closed at once, however new it is. WeChat Pay refuses closeorder until
            // five minutes after the order was placed, so a close issued right after unifiedorder
            // succeeds here but would fail there.
            o.state = CLOSED;
            o.closed = now();
            Map<String, String> a = base(c);
            a.put("result_code", SUCCESS);
            a.put("result_msg", "OK");
            return a;
        }
    }

    private static long refunded(Order o) {
        long sum = 0;
        for (Refund r : o.refunds.values()) {
            if (!REFUNDCLOSE.equals(r.status)) {
                sum += r.refundFee;
            }
        }
        return sum;
    }

    private Map<String, String> refund(Caller c, Map<String, String> req, List<Runnable> afterAnswer) {
        String outRefundNo = required(req, "out_refund_no", 64);
        if (!REFUND_NO.matcher(outRefundNo).matches()) {
            throw new ProtocolError("PARAM_ERROR", "out_refund_no参数格式错误");
        }
        long totalFee = fen(req, "total_fee");
        long refundFee = fen(req, "refund_fee");
        if (StringUtils.isNotEmpty(req.get("refund_fee_type")) && !"CNY".equals(req.get("refund_fee_type"))) {
            throw new ProtocolError("PARAM_ERROR", "refund_fee_type参数错误，只支持CNY");
        }
        String refundAccount = StringUtils.defaultIfEmpty(req.get("refund_account"), "REFUND_SOURCE_UNSETTLED_FUNDS");
        if (!"REFUND_SOURCE_UNSETTLED_FUNDS".equals(refundAccount) && !"REFUND_SOURCE_RECHARGE_FUNDS".equals(refundAccount)) {
            throw new ProtocolError("PARAM_ERROR", "refund_account参数错误");
        }
        String notifyUrl = req.get("notify_url");
        if (StringUtils.isNotEmpty(notifyUrl) && !notifyUrl.startsWith("http://") && !notifyUrl.startsWith("https://")) {
            throw new ProtocolError("PARAM_ERROR", "notify_url参数格式错误");
        }
        Refund r;
        Order o;
        synchronized (lock) {
            o = findOrder(c, req);
            if (o == null) {
                throw new BizError("ORDERNOTEXIST", "订单不存在");
            }
            r = o.refunds.get(outRefundNo);
            if (r != null) {
                if (r.refundFee != refundFee || o.totalFee != totalFee) {
                    throw new BizError("INVALID_REQUEST", "订单金额或退款金额与之前请求不一致，请核实后再试");
                }
                // the same refund again: answered as before, nothing new happens
            } else {
                if (refundsByNo.containsKey(orderKey(c.mchId, c.subMchId, outRefundNo))) {
                    throw new BizError("INVALID_REQUEST", "退款单号out_refund_no已用于其他订单");
                }
                if (!paid(o)) {
                    throw new BizError("ORDERNOTEXIST", "订单未支付，不存在可退款的交易");
                }
                if (totalFee != o.totalFee) {
                    throw new BizError("INVALID_REQUEST", "订单金额total_fee与原订单不一致");
                }
                long already = refunded(o);
                if (already >= o.totalFee) {
                    throw new BizError("INVALID_REQUEST", "订单已全额退款");
                }
                if (already + refundFee > o.totalFee) {
                    throw new BizError("INVALID_REQUEST", "申请退款金额超过订单可退金额");
                }
                r = new Refund();
                r.order = o;
                r.outRefundNo = outRefundNo;
                r.refundId = "503" + digits(sequence, 26);
                r.refundFee = refundFee;
                r.refundAccount = refundAccount;
                r.refundDesc = req.get("refund_desc");
                r.notifyUrl = notifyUrl;
                r.status = PROCESSING;
                r.created = now();
                o.refunds.put(outRefundNo, r);
                refundsByNo.put(orderKey(c.mchId, c.subMchId, outRefundNo), r);
                if (autoSettleRefunds) {
                    Refund settled = r;
                    afterAnswer.add(() -> settleAndNotify(settled, SUCCESS));
                }
            }
            Map<String, String> a = base(c);
            a.put("result_code", SUCCESS);
            a.put("transaction_id", o.transactionId);
            a.put("out_trade_no", o.outTradeNo);
            a.put("out_refund_no", r.outRefundNo);
            a.put("refund_id", r.refundId);
            a.put("refund_channel", "");
            a.put("refund_fee", Long.toString(r.refundFee));
            a.put("total_fee", Long.toString(o.totalFee));
            a.put("fee_type", "CNY");
            a.put("cash_fee", Long.toString(o.totalFee));
            a.put("cash_refund_fee", Long.toString(r.refundFee));
            a.put("coupon_refund_fee", "0");
            a.put("coupon_refund_count", "0");
            return a;
        }
    }

    /** Changes a refund's status and sends the refund notification (retried until acknowledged). */
    private void settleAndNotify(Refund r, String status) {
        String xml;
        String url;
        synchronized (lock) {
            applyRefundStatus(r, status);
            url = r.notifyUrl;
            xml = refundNotification(r);
        }
        scheduleRefundNotification(r, url, xml, 0);
    }

    private void applyRefundStatus(Refund r, String status) {
        r.status = status;
        r.successTime = SUCCESS.equals(status) ? now() : null;
    }

    private String refundNotification(Refund r) {
        Order o = r.order;
        Map<String, String> info = new LinkedHashMap<>();
        info.put("transaction_id", o.transactionId);
        info.put("out_trade_no", o.outTradeNo);
        info.put("refund_id", r.refundId);
        info.put("out_refund_no", r.outRefundNo);
        info.put("total_fee", Long.toString(o.totalFee));
        info.put("refund_fee", Long.toString(r.refundFee));
        info.put("settlement_refund_fee", Long.toString(r.refundFee));
        info.put("refund_status", r.status);
        if (r.successTime != null) {
            info.put("success_time", r.successTime.format(TIME));
        }
        info.put("refund_recv_accout", refundRecvAccount(o));
        info.put("refund_account", r.refundAccount);
        info.put("refund_request_source", "API");
        Map<String, String> n = new LinkedHashMap<>();
        n.put("return_code", SUCCESS);
        n.put("appid", o.appId);
        n.put("mch_id", o.mchId);
        if (!o.subMchId.isEmpty()) {
            n.put("sub_appid", o.subAppId);
            n.put("sub_mch_id", o.subMchId);
        }
        n.put("nonce_str", nonce());
        n.put("req_info", encryptReqInfo(mapToXml(info, "root"), mchKeys.get(o.mchId)));
        return mapToXml(n, "xml");
    }

    private static String refundRecvAccount(Order o) {
        return "CFT".equals(o.bankType) ? "支付用户的零钱" : "支付用户银行卡(" + o.bankType + ")";
    }

    private void scheduleRefundNotification(Refund r, String url, String xml, int attempt) {
        if (StringUtils.isBlank(url)) {
            JSONObject entry = logEntry("refund", url, xml);
            entry.put("out_refund_no", r.outRefundNo);
            entry.put("result", "no notify_url in the refund request");
            record(entry);
            return;
        }
        try {
            // Each retry is scheduled from the end of the previous attempt, with the delays in
            // REFUND_NOTIFY_DELAYS_MS: 0, 1, 3, 10 and 30 seconds, five attempts in all, spanning
            // under a minute. WeChat Pay spreads its notification retries over many hours, so an
            // endpoint that stays down for longer is notified again there but not here.
            notifier.schedule(() -> {
                Delivery d = post(url, xml);
                JSONObject entry = logEntry("refund", url, xml);
                entry.put("out_refund_no", r.outRefundNo);
                entry.put("attempt", attempt + 1);
                entry.put("result", d.summary());
                record(entry);
                if (!d.acknowledged() && attempt + 1 < REFUND_NOTIFY_DELAYS_MS.length) {
                    scheduleRefundNotification(r, url, xml, attempt + 1);
                }
            }, REFUND_NOTIFY_DELAYS_MS[attempt], TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // the stand-in has stopped
        }
    }

    private Map<String, String> refundQuery(Caller c, Map<String, String> req) {
        String refundId = req.get("refund_id");
        String outRefundNo = req.get("out_refund_no");
        String transactionId = req.get("transaction_id");
        String outTradeNo = req.get("out_trade_no");
        if (StringUtils.isAllBlank(refundId, outRefundNo, transactionId, outTradeNo)) {
            throw new ProtocolError("PARAM_ERROR", "refund_id、out_refund_no、transaction_id、out_trade_no至少填一个");
        }
        int offset = 0;
        if (StringUtils.isNotEmpty(req.get("offset"))) {
            if (!DIGITS.matcher(req.get("offset")).matches() || req.get("offset").startsWith("-")) {
                throw new ProtocolError("PARAM_ERROR", "offset参数格式错误");
            }
            offset = Integer.parseInt(req.get("offset"));
        }
        synchronized (lock) {
            List<Refund> found = new ArrayList<>();
            Order o = null;
            // the real API's precedence: refund_id > out_refund_no > transaction_id > out_trade_no
            if (StringUtils.isNotBlank(refundId)) {
                for (Refund r : refundsByNo.values()) {
                    if (r.order.mchId.equals(c.mchId) && r.order.subMchId.equals(c.subMchId) && r.refundId.equals(refundId)) {
                        found.add(r);
                    }
                }
            } else if (StringUtils.isNotBlank(outRefundNo)) {
                Refund r = refundsByNo.get(orderKey(c.mchId, c.subMchId, outRefundNo));
                if (r != null) {
                    found.add(r);
                }
            } else {
                Map<String, String> byOrder = new LinkedHashMap<>();
                byOrder.put("transaction_id", transactionId);
                byOrder.put("out_trade_no", outTradeNo);
                o = findOrder(c, byOrder);
                if (o != null) {
                    found.addAll(o.refunds.values());
                }
            }
            if (found.isEmpty() || offset >= found.size()) {
                throw new BizError("REFUNDNOTEXIST", "退款订单查询失败");
            }
            o = found.get(0).order;
            List<Refund> page = found.subList(offset, Math.min(found.size(), offset + REFUNDS_PER_PAGE));
            Map<String, String> a = base(c);
            a.put("result_code", SUCCESS);
            a.put("transaction_id", o.transactionId);
            a.put("out_trade_no", o.outTradeNo);
            a.put("total_fee", Long.toString(o.totalFee));
            a.put("fee_type", "CNY");
            a.put("cash_fee", Long.toString(o.totalFee));
            a.put("trade_type", o.tradeType);
            if (StringUtils.isNotEmpty(req.get("offset")) || found.size() > REFUNDS_PER_PAGE) {
                a.put("total_refund_count", Integer.toString(found.size()));
            }
            a.put("refund_count", Integer.toString(page.size()));
            for (int i = 0; i < page.size(); i++) {
                Refund r = page.get(i);
                a.put("out_refund_no_" + i, r.outRefundNo);
                a.put("refund_id_" + i, r.refundId);
                a.put("refund_channel_" + i, "ORIGINAL");
                a.put("refund_fee_" + i, Long.toString(r.refundFee));
                a.put("settlement_refund_fee_" + i, Long.toString(r.refundFee));
                a.put("refund_status_" + i, r.status);
                a.put("refund_account_" + i, r.refundAccount);
                a.put("refund_recv_accout_" + i, refundRecvAccount(o));
                if (r.successTime != null) {
                    a.put("refund_success_time_" + i, r.successTime.format(TIME));
                }
            }
            return a;
        }
    }

    // ------------------------------------------------------------------------------------------------ enterprise payment

    private Map<String, String> transfers(Caller c, Map<String, String> req) {
        String partnerTradeNo = required(req, "partner_trade_no", 32);
        if (!TRANS_NO.matcher(partnerTradeNo).matches()) {
            throw new ProtocolError("PARAM_ERROR", "参数错误:输入的商户订单号有误.");
        }
        String openid = required(req, "openid", 64);
        String checkName = required(req, "check_name", 16);
        String userName = req.get("re_user_name");
        if ("FORCE_CHECK".equals(checkName)) {
            if (StringUtils.isBlank(userName)) {
                throw new ProtocolError("PARAM_ERROR", "参数错误:校验收款人姓名时re_user_name必填");
            }
        } else if (!"NO_CHECK".equals(checkName)) {
            throw new ProtocolError("PARAM_ERROR", "参数错误:check_name只能为NO_CHECK或FORCE_CHECK");
        }
        long amount = fen(req, "amount");
        String desc = required(req, "desc", 100);
        String ip = req.get("spbill_create_ip");
        if (StringUtils.isNotEmpty(ip) && !validIp(ip)) {
            throw new ProtocolError("PARAM_ERROR", "参数错误:spbill_create_ip格式错误");
        }
        synchronized (lock) {
            String key = c.mchId + "|" + partnerTradeNo;
            Transfer t = transfers.get(key);
            if (t != null) {
                if (t.amount != amount || !t.openid.equals(openid)) {
                    throw new BizError("PARAM_ERROR", "商户订单号重复，但付款参数与原请求不一致");
                }
            } else {
                if (amount < MIN_TRANSFER_FEN) {
                    throw new BizError("AMOUNT_LIMIT", "付款金额不能小于最低限额");
                }
                t = new Transfer();
                t.mchId = c.mchId;
                t.appId = c.appId;
                t.partnerTradeNo = partnerTradeNo;
                t.openid = openid;
                t.userName = "FORCE_CHECK".equals(checkName) ? userName : null;
                t.amount = amount;
                t.desc = desc;
                t.created = now();
                t.detailId = "10000" + digits(sequence, 23);
                if (openid.startsWith(PAYEE_BANNED_PREFIX)) {
                    t.status = FAILED;
                    t.errCode = PAYEE_BANNED_CODE;
                    t.reason = PAYEE_BANNED_DES;
                } else if (openid.startsWith(PAYEE_PROCESSING_PREFIX)) {
                    t.status = PROCESSING;
                } else {
                    t.status = SUCCESS;
                    t.paymentTime = t.created;
                }
                transfers.put(key, t);
            }
            if (t.errCode != null) {
                throw new BizError(t.errCode, t.reason);
            }
            Map<String, String> a = transferBase(Api.TRANSFERS, c, req);
            a.put("result_code", SUCCESS);
            a.put("partner_trade_no", t.partnerTradeNo);
            a.put("payment_no", t.detailId);
            // accepted: for a PROCESSING transfer this is when it was accepted
            a.put("payment_time", (t.paymentTime != null ? t.paymentTime : t.created).format(TIME));
            return a;
        }
    }

    private Map<String, String> transferInfo(Caller c, Map<String, String> req) {
        String partnerTradeNo = required(req, "partner_trade_no", 32);
        synchronized (lock) {
            Transfer t = transfers.get(c.mchId + "|" + partnerTradeNo);
            if (t == null) {
                throw new BizError("NOT_FOUND", "指定单号数据不存在");
            }
            Map<String, String> a = transferBase(Api.GETTRANSFERINFO, c, req);
            a.put("result_code", SUCCESS);
            a.put("partner_trade_no", t.partnerTradeNo);
            a.put("detail_id", t.detailId);
            a.put("status", t.status);
            a.put("reason", t.reason);
            a.put("openid", t.openid);
            a.put("transfer_name", t.userName);
            a.put("payment_amount", Long.toString(t.amount));
            a.put("transfer_time", t.created.format(TIME));
            if (t.paymentTime != null) {
                a.put("payment_time", t.paymentTime.format(TIME));
            }
            a.put("desc", t.desc);
            return a;
        }
    }

    // ------------------------------------------------------------------------------------------------ /stub/*

    private void handleStub(HttpExchange ex, String action) throws IOException {
        Map<String, String> q = formParams(ex);
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (action.equals("state")) {
            send(ex, 200, "application/json", JSON.toJSONString(state(), true));
        } else if (action.equals("checkmweb")) {
            cashierPage(ex, q);
        } else if (!post) {
            send(ex, 405, "text/plain", "use POST for /stub/" + action + "\n");
        } else if (action.equals("pay")) {
            pay(ex, q);
        } else if (action.equals("refund")) {
            changeRefund(ex, q);
        } else if (action.equals("refund-notify")) {
            resendRefundNotification(ex, q);
        } else if (action.equals("refund-mode")) {
            String auto = StringUtils.trimToEmpty(q.get("auto"));
            if (!"true".equals(auto) && !"false".equals(auto)) {
                send(ex, 400, "text/plain", "auto=true|false is required\n");
                return;
            }
            autoSettleRefunds = Boolean.parseBoolean(auto);
            send(ex, 200, "text/plain", "new refunds " + (autoSettleRefunds ? "succeed right after the answer"
                : "stay PROCESSING until POST /stub/refund") + "\n");
        } else if (action.equals("trans")) {
            settleTransfer(ex, q);
        } else {
            send(ex, 404, "text/plain", "unknown /stub/" + action + "\n");
        }
    }

    /** Orders matching out_trade_no or prepay_id (and mch_id / sub_mch_id when given). */
    private Order stubFindOrder(Map<String, String> q) {
        String outTradeNo = q.get("out_trade_no");
        String prepayId = q.get("prepay_id");
        if (StringUtils.isAllBlank(outTradeNo, prepayId)) {
            throw new StubError(400, "out_trade_no or prepay_id is required");
        }
        List<Order> found = new ArrayList<>();
        for (Order o : orders.values()) {
            if ((StringUtils.isBlank(outTradeNo) || o.outTradeNo.equals(outTradeNo))
                && (StringUtils.isBlank(prepayId) || o.prepayId.equals(prepayId))
                && (StringUtils.isBlank(q.get("mch_id")) || o.mchId.equals(q.get("mch_id")))
                && (StringUtils.isBlank(q.get("sub_mch_id")) || o.subMchId.equals(q.get("sub_mch_id")))) {
                found.add(o);
            }
        }
        if (found.isEmpty()) {
            throw new StubError(404, "no such order");
        }
        if (found.size() > 1) {
            throw new StubError(409, "several merchants have out_trade_no " + outTradeNo + "; add mch_id / sub_mch_id");
        }
        return found.get(0);
    }

    /** The buyer pays a NOTPAY order; the signed pay notification goes to the order's notify_url. */
    private void pay(HttpExchange ex, Map<String, String> q) throws IOException {
        Order o;
        String xml;
        try {
            synchronized (lock) {
                o = stubFindOrder(q);
                boolean resend = "true".equalsIgnoreCase(q.get("resend"));
                if (paid(o)) {
                    if (!resend) {
                        throw new StubError(409, "order " + o.outTradeNo + " is already paid (add resend=true to send"
                            + " its notification again)");
                    }
                } else {
                    if (CLOSED.equals(o.state)) {
                        throw new StubError(409, "order " + o.outTradeNo + " is CLOSED");
                    }
                    // Only time_expire limits payment here. A prepay_id with no time_expire can be
                    // paid at any later time, whereas WeChat Pay treats a prepay_id as valid for
                    // two hours.
                    if (o.timeExpire != null && now().isAfter(o.timeExpire)) {
                        throw new StubError(409, "order " + o.outTradeNo + " expired at " + o.timeExpire.format(TIME)
                            + " (Beijing time)");
                    }
                    o.state = SUCCESS;
                    o.timeEnd = now();
                    o.transactionId = "4200" + digits(sequence, 6) + o.timeEnd.format(DAY) + digits(sequence, 10);
                    o.bankType = StringUtils.defaultIfBlank(q.get("bank_type"), "CFT");
                    String buyer = StringUtils.isNotBlank(o.openid) ? o.openid : null;
                    o.payerOpenid = StringUtils.defaultIfBlank(q.get("openid"),
                        buyer != null ? buyer : "oUpF8u" + randomAlnum(22));
                }
                xml = payNotification(o);
            }
        } catch (StubError e) {
            send(ex, e.status, "text/plain", e.getMessage() + "\n");
            return;
        }
        // The pay notification is posted once, synchronously, and the notify_url's answer is
        // returned to the /stub/pay caller. It is not retried when the merchant fails to
        // acknowledge it, unlike WeChat Pay, which keeps resending. Use resend=true to post it
        // again.
        deliverNow(ex, "pay", o.notifyUrl, xml, null);
    }

    private String payNotification(Order o) {
        Map<String, String> n = new LinkedHashMap<>();
        n.put("return_code", SUCCESS);
        n.put("return_msg", "OK");
        n.put("appid", o.appId);
        n.put("mch_id", o.mchId);
        if (!o.subMchId.isEmpty()) {
            n.put("sub_appid", o.subAppId);
            n.put("sub_mch_id", o.subMchId);
        }
        n.put("nonce_str", nonce());
        n.put("result_code", SUCCESS);
        n.put("openid", o.payerOpenid);
        n.put("is_subscribe", "N");
        if (StringUtils.isNotBlank(o.subOpenid)) {
            n.put("sub_openid", o.subOpenid);
            n.put("sub_is_subscribe", "N");
        }
        n.put("trade_type", o.tradeType);
        n.put("bank_type", o.bankType);
        n.put("total_fee", Long.toString(o.totalFee));
        n.put("fee_type", "CNY");
        n.put("cash_fee", Long.toString(o.totalFee));
        n.put("transaction_id", o.transactionId);
        n.put("out_trade_no", o.outTradeNo);
        n.put("attach", o.attach);
        n.put("time_end", o.timeEnd.format(COMPACT));
        if (HMAC_SHA256.equals(o.signType)) {
            n.put("sign_type", HMAC_SHA256);
        }
        n.put("sign", sign(n, mchKeys.get(o.mchId), o.signType));
        return mapToXml(n, "xml");
    }

    private Refund stubFindRefund(Map<String, String> q) {
        String outRefundNo = q.get("out_refund_no");
        if (StringUtils.isBlank(outRefundNo)) {
            throw new StubError(400, "out_refund_no is required");
        }
        List<Refund> found = new ArrayList<>();
        for (Refund r : refundsByNo.values()) {
            if (r.outRefundNo.equals(outRefundNo)
                && (StringUtils.isBlank(q.get("mch_id")) || r.order.mchId.equals(q.get("mch_id")))
                && (StringUtils.isBlank(q.get("sub_mch_id")) || r.order.subMchId.equals(q.get("sub_mch_id")))) {
                found.add(r);
            }
        }
        if (found.isEmpty()) {
            throw new StubError(404, "no such refund");
        }
        if (found.size() > 1) {
            throw new StubError(409, "several merchants have out_refund_no " + outRefundNo + "; add mch_id / sub_mch_id");
        }
        return found.get(0);
    }

    /** The bank settles a refund (SUCCESS), closes it (REFUNDCLOSE) or bounces it (CHANGE); then notifies. */
    private void changeRefund(HttpExchange ex, Map<String, String> q) throws IOException {
        String status = StringUtils.upperCase(q.get("status"));
        if (!SUCCESS.equals(status) && !REFUNDCLOSE.equals(status) && !CHANGE.equals(status)) {
            send(ex, 400, "text/plain", "out_refund_no and status=SUCCESS|REFUNDCLOSE|CHANGE are required\n");
            return;
        }
        Refund r;
        String xml;
        try {
            synchronized (lock) {
                r = stubFindRefund(q);
                if (!PROCESSING.equals(r.status)) {
                    throw new StubError(409, "refund " + r.outRefundNo + " is " + r.status + ", not " + PROCESSING);
                }
                applyRefundStatus(r, status);
                xml = refundNotification(r);
            }
        } catch (StubError e) {
            send(ex, e.status, "text/plain", e.getMessage() + "\n");
            return;
        }
        if ("false".equals(q.get("notify"))) {
            // 通知丢失:商户只能靠查询得知
            send(ex, 200, "text/plain", "refund " + r.outRefundNo + " is " + r.status + ", not notified\n");
            return;
        }
        deliverNow(ex, "refund", r.notifyUrl, xml, r.outRefundNo);
    }

    private void resendRefundNotification(HttpExchange ex, Map<String, String> q) throws IOException {
        Refund r;
        String xml;
        try {
            synchronized (lock) {
                r = stubFindRefund(q);
                xml = refundNotification(r);
            }
        } catch (StubError e) {
            send(ex, e.status, "text/plain", e.getMessage() + "\n");
            return;
        }
        deliverNow(ex, "refund", r.notifyUrl, xml, r.outRefundNo);
    }

    /** The bank settles a PROCESSING transfer; WeChat sends no notification, the merchant asks gettransferinfo. */
    private void settleTransfer(HttpExchange ex, Map<String, String> q) throws IOException {
        String partnerTradeNo = q.get("partner_trade_no");
        String status = StringUtils.upperCase(q.get("status"));
        if (StringUtils.isBlank(partnerTradeNo) || !SUCCESS.equals(status) && !FAILED.equals(status)) {
            send(ex, 400, "text/plain", "partner_trade_no and status=SUCCESS|FAILED are required\n");
            return;
        }
        synchronized (lock) {
            List<Transfer> found = new ArrayList<>();
            for (Transfer t : transfers.values()) {
                if (t.partnerTradeNo.equals(partnerTradeNo)
                    && (StringUtils.isBlank(q.get("mch_id")) || t.mchId.equals(q.get("mch_id")))) {
                    found.add(t);
                }
            }
            if (found.size() != 1) {
                send(ex, found.isEmpty() ? 404 : 409, "text/plain", found.isEmpty() ? "no such transfer\n"
                    : "several merchants have partner_trade_no " + partnerTradeNo + "; add mch_id\n");
                return;
            }
            Transfer t = found.get(0);
            if (!PROCESSING.equals(t.status)) {
                send(ex, 409, "text/plain", "transfer " + partnerTradeNo + " is " + t.status + ", not PROCESSING\n");
                return;
            }
            t.status = status;
            if (SUCCESS.equals(status)) {
                t.paymentTime = now();
            } else {
                t.reason = StringUtils.defaultIfBlank(q.get("reason"), "付款失败，资金已退回商户账户");
            }
            send(ex, 200, "application/json", JSON.toJSONString(transferJson(t), true));
        }
    }

    private void cashierPage(HttpExchange ex, Map<String, String> q) throws IOException {
        Order o;
        synchronized (lock) {
            o = null;
            for (Order candidate : orders.values()) {
                if (candidate.prepayId.equals(q.get("prepay_id"))) {
                    o = candidate;
                }
            }
        }
        if (o == null) {
            send(ex, 404, "text/plain", "no order behind this prepay_id\n");
            return;
        }
        String pay = "/stub/pay?prepay_id=" + URLEncoder.encode(o.prepayId, UTF8);
        send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>WeChat Pay stand-in"
            + "</title></head><body><h1>WeChat Pay stand-in (H5)</h1><p>" + escapeHtml(o.body) + "</p><p>out_trade_no "
            + escapeHtml(o.outTradeNo) + ", total_fee " + o.totalFee + " fen, trade_state " + tradeState(o)
            + "</p><form method=\"post\" action=\"" + pay + "\"><button type=\"submit\">Pay</button></form></body></html>");
    }

    // ------------------------------------------------------------------------------------------------ notifications

    private static final class Delivery {
        final int status;
        final String body;
        final String error;

        Delivery(int status, String body, String error) {
            this.status = status;
            this.body = body;
            this.error = error;
        }

        /** WeChat counts a notification as received when the merchant answers return_code SUCCESS. */
        boolean acknowledged() {
            if (error != null || status != 200 || body == null) {
                return false;
            }
            Map<String, String> ack = xmlToMap(body.trim());
            return ack != null && SUCCESS.equals(ack.get("return_code"));
        }

        String summary() {
            return error != null ? "failed: " + error : status + " " + StringUtils.abbreviate(body, 200);
        }
    }

    private Delivery post(String url, String xml) {
        try {
            HttpResponse<String> r = httpClient.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(xml, UTF8)).build(),
                HttpResponse.BodyHandlers.ofString(UTF8));
            return new Delivery(r.statusCode(), r.body(), null);
        } catch (IOException | IllegalArgumentException e) {
            return new Delivery(0, null, e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Delivery(0, null, "interrupted");
        }
    }

    /** POSTs a notification now and answers the /stub call with the notify_url's body. */
    private void deliverNow(HttpExchange ex, String kind, String url, String xml, String outRefundNo) throws IOException {
        JSONObject entry = logEntry(kind, url, xml);
        if (outRefundNo != null) {
            entry.put("out_refund_no", outRefundNo);
        }
        if (StringUtils.isBlank(url)) {
            entry.put("result", "no notify_url");
            record(entry);
            ex.getResponseHeaders().set("X-Stub-Notify-Status", "none");
            send(ex, 200, "text/plain", "");
            return;
        }
        Delivery d = post(url, xml);
        entry.put("result", d.summary());
        record(entry);
        if (d.error != null) {
            send(ex, 502, "text/plain", "notification to " + url + " failed: " + d.error + "\n");
            return;
        }
        ex.getResponseHeaders().set("X-Stub-Notify-Status", Integer.toString(d.status));
        send(ex, 200, "text/plain", d.body);
    }

    private static JSONObject logEntry(String kind, String url, String xml) {
        JSONObject entry = new JSONObject(true);
        entry.put("time", LocalDateTime.now(BEIJING).format(TIME_MS));
        entry.put("kind", kind);
        entry.put("notify_url", url);
        entry.put("body", xml);
        return entry;
    }

    private void record(JSONObject entry) {
        synchronized (lock) {
            notificationLog.add(entry);
            if (notificationLog.size() > MAX_LOG) {
                notificationLog.remove(0);
            }
        }
    }

    private static void log(String path, Map<String, String> req, Map<String, String> answer) {
        String mch = req == null ? null : StringUtils.defaultIfEmpty(req.get("mch_id"), req.get("mchid"));
        String outcome = SUCCESS.equals(answer.get("return_code"))
            ? StringUtils.defaultString(answer.get("result_code")) + (answer.containsKey("err_code") ? " " + answer.get("err_code") : "")
            : "FAIL " + answer.get("return_msg");
        System.out.println("[wechat-stub] " + path + " mch_id=" + mch + " -> " + outcome);
    }

    private JSONObject state() {
        synchronized (lock) {
            JSONObject s = new JSONObject(true);
            s.put("merchants", new ArrayList<>(mchKeys.keySet()));
            s.put("auto_settle_refunds", autoSettleRefunds);
            JSONArray os = new JSONArray();
            for (Order o : orders.values()) {
                JSONObject j = new JSONObject(true);
                j.put("mch_id", o.mchId);
                j.put("sub_mch_id", o.subMchId);
                j.put("appid", o.appId);
                j.put("out_trade_no", o.outTradeNo);
                j.put("trade_type", o.tradeType);
                j.put("product_id", o.productId);
                j.put("spbill_create_ip", o.spbillCreateIp);
                j.put("trade_state", tradeState(o));
                j.put("body", o.body);
                j.put("total_fee", o.totalFee);
                j.put("prepay_id", o.prepayId);
                j.put("code_url", o.codeUrl);
                j.put("mweb_url", o.mwebUrl);
                j.put("transaction_id", o.transactionId);
                j.put("openid", o.payerOpenid != null ? o.payerOpenid : o.openid);
                j.put("created", o.created.format(TIME));
                j.put("time_expire", o.timeExpire == null ? null : o.timeExpire.format(TIME));
                j.put("closed", o.closed == null ? null : o.closed.format(TIME));
                j.put("time_end", o.timeEnd == null ? null : o.timeEnd.format(TIME));
                j.put("notify_url", o.notifyUrl);
                JSONArray rs = new JSONArray();
                for (Refund r : o.refunds.values()) {
                    JSONObject rj = new JSONObject(true);
                    rj.put("out_refund_no", r.outRefundNo);
                    rj.put("refund_id", r.refundId);
                    rj.put("refund_fee", r.refundFee);
                    rj.put("refund_status", r.status);
                    rj.put("refund_desc", r.refundDesc);
                    rj.put("created", r.created.format(TIME));
                    rj.put("success_time", r.successTime == null ? null : r.successTime.format(TIME));
                    rj.put("notify_url", r.notifyUrl);
                    rs.add(rj);
                }
                j.put("refunds", rs);
                os.add(j);
            }
            s.put("orders", os);
            JSONArray ts = new JSONArray();
            for (Transfer t : transfers.values()) {
                ts.add(transferJson(t));
            }
            s.put("transfers", ts);
            s.put("notifications", new JSONArray(new ArrayList<>(notificationLog)));
            return s;
        }
    }

    private static JSONObject transferJson(Transfer t) {
        JSONObject j = new JSONObject(true);
        j.put("mchid", t.mchId);
        j.put("mch_appid", t.appId);
        j.put("partner_trade_no", t.partnerTradeNo);
        j.put("payment_no", t.detailId);
        j.put("openid", t.openid);
        j.put("amount", t.amount);
        j.put("desc", t.desc);
        j.put("status", t.status);
        j.put("err_code", t.errCode);
        j.put("reason", t.reason);
        j.put("transfer_time", t.created.format(TIME));
        j.put("payment_time", t.paymentTime == null ? null : t.paymentTime.format(TIME));
        return j;
    }

    // ------------------------------------------------------------------------------------------------ state types

    private static final class Caller {
        String appId;
        String mchId;
        String subMchId;
        String subAppId;
        String key;
        String signType;
    }

    private static final class Order {
        String mchId;
        String subMchId;
        String appId;
        String subAppId;
        String outTradeNo;
        String body;
        String attach;
        long totalFee;
        String notifyUrl;
        String tradeType;
        String productId;
        String openid;
        String subOpenid;
        String spbillCreateIp;
        LocalDateTime timeExpire;
        String signType;
        String prepayId;
        String codeUrl;
        String mwebUrl;
        String state;
        LocalDateTime created;
        LocalDateTime closed;
        String transactionId;
        String bankType;
        String payerOpenid;
        LocalDateTime timeEnd;
        final Map<String, Refund> refunds = new LinkedHashMap<>();
    }

    private static final class Refund {
        Order order;
        String outRefundNo;
        String refundId;
        long refundFee;
        String refundAccount;
        String refundDesc;
        String notifyUrl;
        String status;
        LocalDateTime created;
        LocalDateTime successTime;
    }

    private static final class Transfer {
        String mchId;
        String appId;
        String partnerTradeNo;
        String openid;
        String userName;
        long amount;
        String desc;
        String detailId;
        String status;
        String errCode;
        String reason;
        LocalDateTime created;
        LocalDateTime paymentTime;
    }

    /** return_code=FAIL: the request itself is wrong (sign, merchant, parameters); unsigned. */
    private static final class ProtocolError extends RuntimeException {
        final String code;

        ProtocolError(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    /** return_code=SUCCESS, result_code=FAIL with err_code / err_code_des. */
    private static final class BizError extends RuntimeException {
        final String code;
        final String des;

        BizError(String code, String des) {
            super(code + ": " + des, null, false, false);
            this.code = code;
            this.des = des;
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
