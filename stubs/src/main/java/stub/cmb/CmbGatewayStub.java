// Stand-in for the China Merchants Bank scan-pay gateway (api.cmbchina.com/ptn/api, JSON with SM2 signatures), for local runs and tests.
package stub.cmb;

import static stub.StubHttp.digits;
import static stub.StubHttp.escapeHtml;
import static stub.StubHttp.formParams;
import static stub.StubHttp.randomAlnum;
import static stub.StubHttp.send;

import cn.mirevo.pay.channel.cmb.CmbSignUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

import stub.StubHttp;

/**
 * A small in-memory CMB scan-pay gateway (the {@code /scanPay/*} JSON API with SM2 signatures), over plain http.
 *
 * <p>It has its own SM2 key (hex private scalar) and knows merchant apps by {@code appid}: each with its appSecret, its
 * SM2 public key (Base64 X.509) and, optionally, the only {@code merId} it may use. Every request is a POST of
 * {@code {"biz_content":"<json>","encoding","sign","signMethod":"02","version"}} with headers {@code appid},
 * {@code timestamp} (epoch seconds, within {@value #TIMESTAMP_WINDOW_SECONDS} s of now) and {@code apisign} =
 * lowercase md5 of {@code appid=..&secret=..&sign=..&timestamp=..}; {@code sign} is SM3withSM2 (user id
 * 1234567812345678, DER, Base64) over the sorted {@code k=v&..} of the other body fields, checked with the merchant's
 * public key. A request that fails these checks gets {@code returnCode=FAIL}; a business refusal gets
 * {@code returnCode=SUCCESS, respCode=FAIL} with {@code errCode}/{@code respMsg}. Every answer is a JSON object of
 * strings: {@code version, encoding, signMethod, returnCode, respCode, respMsg}, the business fields at the top level
 * and again as the {@code biz_content} JSON string, and {@code sign} made with the stand-in's key over all the others.
 *
 * <ul>
 *   <li>{@code POST /scanPay/order}, {@code /scanPay/orderStatusQuery}, {@code /scanPay/refund},
 *       {@code /scanPay/refundStatusQuery}, {@code /scanPay/close}.</li>
 *   <li>{@code POST /stub/pay?orderId=..[&merId=..&payType=WX|ZF|YL&resend=true]}: the buyer pays a NOTPAY order;
 *       the signed pay notification is POSTed as JSON to its notifyUrl; answers with that URL's body.</li>
 *   <li>Refunds are SUCCESS at once. {@code POST /stub/refund-mode?auto=false} keeps new refunds PROCESSING;
 *       {@code POST /stub/refund?orderId=<refund orderId>[&merId=..]&status=SUCCESS|FAIL} settles one.</li>
 *   <li>{@code GET /stub/qr/<cmbOrderId>}: the page behind an order's qrCode. {@code GET /stub/state}: orders,
 *       refunds and sent notifications as JSON.</li>
 * </ul>
 * An order with an {@code authCode} (the buyer's payment code was scanned) is paid at once and notified right after
 * the answer. Times are Beijing time.
 */
public class CmbGatewayStub {

    public static final int DEFAULT_PORT = 18092;
    public static final String DEFAULT_DIR = "stubs/cmb";
    static final String BANK_PRIVATE_KEY_FILE = "bank_private_key.hex";
    static final String BANK_PUBLIC_KEY_FILE = "bank_public_key.b64";
    static final String MERCHANT_FILES = "merchant*.properties";
    /** Requests whose {@code timestamp} header is further from now than this are refused. */
    static final long TIMESTAMP_WINDOW_SECONDS = 600;

    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HHmmss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Pattern FEN = Pattern.compile("[1-9]\\d{0,11}");
    private static final Pattern ORDER_ID = Pattern.compile("[0-9A-Za-z_\\-]{1,32}");
    private static final Pattern DIGITS = Pattern.compile("\\d{1,18}");
    private static final int MAX_LOG = 200;

    private static final String VERSION = "0.0.1";
    private static final String ENCODING = "UTF-8";
    private static final String SIGN_METHOD = "02";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAIL = "FAIL";

    /** Order (trade) states: what {@code tradeStatus} says. */
    private static final String NOTPAY = "NOTPAY";
    private static final String PAID = "SUCCESS";
    private static final String CLOSED = "CLOSED";
    /** Refund states: what {@code refundStatus} says. */
    private static final String REFUND_PROCESSING = "PROCESSING";
    private static final String REFUND_SUCCESS = "SUCCESS";
    private static final String REFUND_FAIL = "FAIL";

    /** A merchant app the stand-in knows. */
    public static final class Merchant {
        private final String appSecret;
        private final String publicKeyBase64;
        private final String merId;

        /**
         * @param appSecret       the app's secret (apisign)
         * @param publicKeyBase64 the merchant's SM2 public key, Base64 X.509 (what CmbSm2KeyPairTool prints as publicKeyBase64X509)
         * @param merId           the only merId this app may use, or null for any
         */
        public Merchant(String appSecret, String publicKeyBase64, String merId) {
            if (StringUtils.isBlank(appSecret)) {
                throw new IllegalArgumentException("appSecret is required");
            }
            this.appSecret = appSecret.trim();
            this.publicKeyBase64 = StringUtils.deleteWhitespace(StringUtils.defaultString(publicKeyBase64));
            this.merId = StringUtils.trimToNull(merId);
            parsePublicKey(this.publicKeyBase64);
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getPublicKeyBase64() {
            return publicKeyBase64;
        }

        public String getMerId() {
            return merId;
        }
    }

    private enum Api {
        ORDER("/scanPay/order"),
        ORDER_QUERY("/scanPay/orderStatusQuery"),
        REFUND("/scanPay/refund"),
        REFUND_QUERY("/scanPay/refundStatusQuery"),
        CLOSE("/scanPay/close");

        final String path;

        Api(String path) {
            this.path = path;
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
    private final String bankPrivateKeyHex;
    private final String bankPublicKeyBase64;
    private final Map<String, Merchant> merchants;

    private final Object lock = new Object();
    /** merId|orderId. */
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /** merId|refund orderId. */
    private final Map<String, Refund> refunds = new LinkedHashMap<>();
    private final List<JSONObject> notificationLog = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong(ThreadLocalRandom.current().nextLong(1_000_000L, 9_000_000L));
    private volatile boolean autoSettleRefunds = true;

    /** HTTP/1.1 (no h2c upgrade headers). */
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(5)).build();
    private HttpServer server;

    /**
     * @param port              0 for any free port
     * @param bankPrivateKeyHex the stand-in's SM2 private key (hex); its public key is the merchants' cmbPublicKey
     * @param merchants         appid -> merchant app
     */
    public CmbGatewayStub(int port, String bankPrivateKeyHex, Map<String, Merchant> merchants) {
        ensureBouncyCastle();
        if (merchants == null || merchants.isEmpty()) {
            throw new IllegalArgumentException("at least one merchant app (appid -> Merchant) is needed");
        }
        Map<String, Merchant> m = new LinkedHashMap<>();
        for (Map.Entry<String, Merchant> e : merchants.entrySet()) {
            if (StringUtils.isBlank(e.getKey()) || e.getValue() == null) {
                throw new IllegalArgumentException("merchant apps need an appid and a Merchant");
            }
            m.put(e.getKey().trim(), e.getValue());
        }
        this.requestedPort = port;
        this.bankPrivateKeyHex = StringUtils.trimToEmpty(bankPrivateKeyHex);
        this.bankPublicKeyBase64 = publicKeyOf(this.bankPrivateKeyHex);
        this.merchants = Collections.unmodifiableMap(m);
    }

    /**
     * Key material from a directory (see stubs/cmb/README.md): {@code bank_private_key.hex} (checked against
     * {@code bank_public_key.b64} when that exists) and one {@code merchant*.properties} per merchant app
     * ({@code appId}, {@code appSecret}, optional {@code merId}, {@code publicKey} or {@code publicKeyFile}).
     */
    public static CmbGatewayStub fromDirectory(int port, Path dir) {
        Path d = dir.toAbsolutePath().normalize();
        try {
            String privateHex = read(d.resolve(BANK_PRIVATE_KEY_FILE));
            Path publicFile = d.resolve(BANK_PUBLIC_KEY_FILE);
            if (Files.exists(publicFile)) {
                ensureBouncyCastle();
                if (!publicKeyOf(privateHex).equals(StringUtils.deleteWhitespace(read(publicFile)))) {
                    throw new IllegalStateException(publicFile + " is not the public key of " + BANK_PRIVATE_KEY_FILE);
                }
            }
            Map<String, Merchant> merchants = new LinkedHashMap<>();
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, MERCHANT_FILES)) {
                ds.forEach(files::add);
            }
            Collections.sort(files);
            for (Path file : files) {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(file, UTF8)) {
                    p.load(r);
                }
                String appId = StringUtils.trimToNull(p.getProperty("appId"));
                if (appId == null) {
                    throw new IllegalStateException(file + " has no appId");
                }
                String publicKey = p.getProperty("publicKey");
                if (StringUtils.isBlank(publicKey) && StringUtils.isNotBlank(p.getProperty("publicKeyFile"))) {
                    publicKey = read(d.resolve(p.getProperty("publicKeyFile").trim()));
                }
                if (StringUtils.isBlank(publicKey)) {
                    throw new IllegalStateException(file + " has neither publicKey nor publicKeyFile");
                }
                merchants.put(appId, new Merchant(p.getProperty("appSecret"), publicKey, p.getProperty("merId")));
            }
            if (merchants.isEmpty()) {
                throw new IllegalStateException("no " + MERCHANT_FILES + " in " + d);
            }
            return new CmbGatewayStub(port, privateHex, merchants);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the stand-in's key material in " + d, e);
        }
    }

    /** Arguments: [port (default 18092)] [key directory (default stubs/cmb, relative to the working directory)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Paths.get(args.length > 1 ? args[1] : DEFAULT_DIR);
        CmbGatewayStub stub = fromDirectory(port, dir);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("CMB scan-pay gateway stand-in listening on http://127.0.0.1:" + stub.getPort()
            + " (keys " + dir.toAbsolutePath().normalize() + ", apps " + stub.merchants.keySet() + ")");
    }

    public synchronized void start() {
        if (server == null) {
            // The server listens on plain http, while the real gateway is served over https, so a
            // client set up for this stub must use an http base URL.
            server = StubHttp.listen(requestedPort, "cmb-stub", this::handleSafely);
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

    /** The stand-in's SM2 public key, Base64 X.509: the merchants' {@code cmbPublicKey}. */
    public String getBankPublicKeyBase64() {
        return bankPublicKeyBase64;
    }

    /** false: new refunds stay PROCESSING until /stub/refund settles them (default true: SUCCESS at once). */
    public void setAutoSettleRefunds(boolean auto) {
        this.autoSettleRefunds = auto;
    }

    // ------------------------------------------------------------------------------------------------ keys

    private static void ensureBouncyCastle() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /** Base64 X.509 public key (named curve sm2p256v1) of a hex private scalar, as CmbSm2KeyPairTool prints it. */
    static String publicKeyOf(String privateKeyHex) {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        BigInteger d;
        try {
            d = new BigInteger(StringUtils.trimToEmpty(privateKeyHex), 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("the SM2 private key must be hex");
        }
        if (d.signum() <= 0 || d.compareTo(spec.getN()) >= 0) {
            throw new IllegalArgumentException("the SM2 private key is out of range");
        }
        BCECPublicKey pub = new BCECPublicKey("EC", new ECPublicKeySpec(spec.getG().multiply(d).normalize(), spec),
            BouncyCastleProvider.CONFIGURATION);
        return Base64.getEncoder().encodeToString(pub.getEncoded());
    }

    private static PublicKey parsePublicKey(String base64) {
        ensureBouncyCastle();
        try {
            return KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("not a Base64 X.509 SM2 public key: " + StringUtils.abbreviate(base64, 40), e);
        }
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), UTF8).trim();
    }

    /** The sign over every field but sign, as {@code CmbSignUtil.buildSignContent} builds it. */
    private String bankSign(Map<String, String> fields) {
        Map<String, String> content = new TreeMap<>(fields);
        content.remove("sign");
        return CmbSignUtil.sm2Sign(CmbSignUtil.buildSignContent(content), bankPrivateKeyHex);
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
                send(ex, 404, "text/plain", "CMB scan-pay gateway stand-in: POST /scanPay/order, "
                    + "/scanPay/orderStatusQuery, /scanPay/refund, /scanPay/refundStatusQuery, /scanPay/close; "
                    + "POST /stub/pay, /stub/refund, /stub/refund-mode; GET /stub/state, /stub/qr/<cmbOrderId>\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "stand-in error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------------------------------------ API dispatch

    private void handleApi(HttpExchange ex, Api api) throws IOException {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("version", VERSION);
        answer.put("encoding", ENCODING);
        answer.put("signMethod", SIGN_METHOD);
        List<Runnable> afterAnswer = new ArrayList<>();
        String outcome;
        Caller caller = null;
        try {
            caller = authenticate(ex, api);
            try {
                Map<String, String> biz;
                switch (api) {
                    case ORDER:
                        biz = order(caller, ex, afterAnswer);
                        break;
                    case ORDER_QUERY:
                        biz = orderQuery(caller);
                        break;
                    case REFUND:
                        biz = refund(caller);
                        break;
                    case REFUND_QUERY:
                        biz = refundQuery(caller);
                        break;
                    default:
                        biz = close(caller);
                        break;
                }
                answer.put("returnCode", SUCCESS);
                answer.put("respCode", SUCCESS);
                answer.put("respMsg", "交易成功");
                answer.putAll(biz);
                answer.put("biz_content", JSON.toJSONString(biz));
                outcome = SUCCESS;
            } catch (BizError e) {
                answer.put("returnCode", SUCCESS);
                answer.put("respCode", FAIL);
                answer.put("errCode", e.code);
                answer.put("respMsg", e.getMessage());
                outcome = "respCode FAIL " + e.code + " " + e.getMessage();
            }
        } catch (ProtocolError e) {
            answer.put("returnCode", FAIL);
            answer.put("respCode", FAIL);
            answer.put("errCode", e.code);
            answer.put("respMsg", e.getMessage());
            outcome = "returnCode FAIL " + e.code + " " + e.getMessage();
        }
        answer.put("sign", bankSign(answer));
        System.out.println("[cmb-stub] " + api.path + " appid=" + ex.getRequestHeaders().getFirst("appid")
            + (caller == null ? "" : " merId=" + caller.merId + " orderId=" + caller.str("orderId")) + " -> " + outcome);
        send(ex, 200, "application/json", JSON.toJSONString(answer));
        for (Runnable r : afterAnswer) {
            r.run();
        }
    }

    /** Headers, apisign and the SM2 signature; the merchant and biz_content for the business part. */
    private Caller authenticate(HttpExchange ex, Api api) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            throw new ProtocolError("METHOD_NOT_ALLOWED", "请使用POST方法");
        }
        String appId = ex.getRequestHeaders().getFirst("appid");
        String timestamp = ex.getRequestHeaders().getFirst("timestamp");
        String apiSign = ex.getRequestHeaders().getFirst("apisign");
        if (StringUtils.isBlank(appId)) {
            throw new ProtocolError("PARAM_ERROR", "请求头缺少appid");
        }
        Merchant merchant = merchants.get(appId);
        if (merchant == null) {
            throw new ProtocolError("APPID_NOT_EXIST", "appid不存在");
        }
        if (StringUtils.isBlank(timestamp)) {
            throw new ProtocolError("PARAM_ERROR", "请求头缺少timestamp");
        }
        if (!DIGITS.matcher(timestamp).matches()) {
            throw new ProtocolError("PARAM_ERROR", "timestamp格式错误，应为秒级时间戳");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp)) > TIMESTAMP_WINDOW_SECONDS) {
            throw new ProtocolError("TIMESTAMP_EXPIRED", "timestamp与当前时间相差超过" + TIMESTAMP_WINDOW_SECONDS + "秒");
        }
        if (StringUtils.isBlank(apiSign)) {
            throw new ProtocolError("PARAM_ERROR", "请求头缺少apisign");
        }
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String text;
        try {
            text = UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(raw)).toString().trim();
        } catch (CharacterCodingException e) {
            throw new ProtocolError("PARAM_ERROR", "请求报文不是UTF-8编码");
        }
        if (text.isEmpty()) {
            throw new ProtocolError("PARAM_ERROR", "请求报文为空");
        }
        JSONObject body;
        try {
            Object parsed = JSON.parse(text);
            if (!(parsed instanceof JSONObject)) {
                throw new ProtocolError("PARAM_ERROR", "请求报文不是JSON对象");
            }
            body = (JSONObject) parsed;
        } catch (JSONException e) {
            throw new ProtocolError("PARAM_ERROR", "请求报文不是JSON对象");
        }
        for (String name : new String[] {"version", "encoding", "signMethod", "biz_content", "sign"}) {
            if (body.get(name) == null || StringUtils.isBlank(String.valueOf(body.get(name)))) {
                throw new ProtocolError("PARAM_ERROR", "缺少参数" + name);
            }
        }
        if (!(body.get("biz_content") instanceof String)) {
            throw new ProtocolError("PARAM_ERROR", "biz_content须为JSON字符串");
        }
        if (!SIGN_METHOD.equals(String.valueOf(body.get("signMethod")))) {
            throw new ProtocolError("SIGN_METHOD_ERROR", "signMethod须为02(SM2)");
        }
        if (!ENCODING.equalsIgnoreCase(String.valueOf(body.get("encoding")))) {
            throw new ProtocolError("PARAM_ERROR", "encoding须为UTF-8");
        }
        String sign = String.valueOf(body.get("sign"));
        String expectedApiSign = CmbSignUtil.md5Lower("appid=" + appId + "&secret=" + merchant.appSecret
            + "&sign=" + sign + "&timestamp=" + timestamp);
        if (!expectedApiSign.equals(apiSign)) {
            System.out.println("[cmb-stub] " + api.path + " appid=" + appId + ": apisign mismatch, expected md5 of "
                + "appid=" + appId + "&secret=***&sign=<body sign>&timestamp=" + timestamp);
            throw new ProtocolError("APISIGN_ERROR", "apisign校验失败");
        }
        Map<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!"sign".equals(e.getKey()) && e.getValue() != null) {
                signed.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        String content = CmbSignUtil.buildSignContent(signed);
        if (!CmbSignUtil.sm2Verify(content, sign, merchant.publicKeyBase64)) {
            System.out.println("[cmb-stub] " + api.path + " appid=" + appId + ": SM2 sign does not verify with the"
                + " merchant's public key; signed string was " + StringUtils.abbreviate(content, 600));
            throw new ProtocolError("SIGN_ERROR", "验签失败");
        }
        JSONObject biz;
        try {
            biz = JSON.parseObject((String) body.get("biz_content"));
        } catch (JSONException | ClassCastException e) {
            biz = null;
        }
        if (biz == null) {
            throw new ProtocolError("PARAM_ERROR", "biz_content不是JSON对象");
        }
        Caller c = new Caller(appId, merchant, biz);
        c.merId = c.str("merId");
        if (c.merId == null) {
            throw new ProtocolError("PARAM_ERROR", "缺少参数merId");
        }
        if (merchant.merId != null && !merchant.merId.equals(c.merId)) {
            throw new ProtocolError("MERID_ERROR", "merId与appid不匹配");
        }
        return c;
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private static LocalDateTime now() {
        return LocalDateTime.now(BEIJING).truncatedTo(ChronoUnit.SECONDS);
    }

    private static String key(String merId, String orderId) {
        return merId + "|" + orderId;
    }

    private static String requiredId(Caller c, String name) {
        String v = c.required(name);
        if (!ORDER_ID.matcher(v).matches()) {
            throw new BizError("PARAM_ERROR", name + "格式错误，须为1-32位字母、数字、_或-");
        }
        return v;
    }

    private static long fen(Caller c, String name) {
        String v = c.required(name);
        if (!FEN.matcher(v).matches()) {
            throw new BizError("PARAM_ERROR", name + "格式错误，须为正整数(单位分)");
        }
        return Long.parseLong(v);
    }

    /** A JSON array in a string field, or null when the field is empty. */
    private static JSONArray jsonArray(Caller c, String name) {
        String v = c.str(name);
        if (v == null) {
            return null;
        }
        try {
            Object parsed = JSON.parse(v);
            if (parsed instanceof JSONArray) {
                return (JSONArray) parsed;
            }
        } catch (JSONException e) {
            // answered below
        }
        throw new BizError("PARAM_ERROR", name + "须为JSON数组字符串");
    }

    /** NOTPAY orders past their payValidTime are closed. */
    private static String tradeStatus(Order o) {
        if (NOTPAY.equals(o.state) && o.expires != null && now().isAfter(o.expires)) {
            o.state = CLOSED;
            o.closed = o.expires;
        }
        return o.state;
    }

    private static long refunded(Order o) {
        long sum = 0;
        for (Refund r : o.refunds.values()) {
            if (!REFUND_FAIL.equals(r.status)) {
                sum += r.amount;
            }
        }
        return sum;
    }

    private Order findOrder(Caller c) {
        String orderId = c.str("orderId");
        String cmbOrderId = c.str("cmbOrderId");
        if (orderId == null && cmbOrderId == null) {
            throw new BizError("PARAM_ERROR", "缺少参数orderId");
        }
        if (orderId != null) {
            return orders.get(key(c.merId, orderId));
        }
        for (Order o : orders.values()) {
            if (o.merId.equals(c.merId) && o.cmbOrderId.equals(cmbOrderId)) {
                return o;
            }
        }
        return null;
    }

    private void markPaid(Order o, String payType) {
        o.state = PAID;
        o.paid = now();
        o.payType = payType;
        // In this stub, thirdOrderId and openId are made up from the shared sequence and random
        // characters, shaped only by payType. In the real flow both come from the wallet that took
        // the payment, so these values match no real transaction or buyer.
        o.thirdOrderId = "ZF".equals(payType) ? o.paid.format(DATE) + "22001" + digits(sequence, 19)
            : "YL".equals(payType) ? digits(sequence, 21)
            : "4200" + digits(sequence, 6) + o.paid.format(DATE) + digits(sequence, 10);
        o.openId = "ZF".equals(payType) ? "2088" + digits(sequence, 12) : "oUpF8u" + randomAlnum(22);
    }

    // ------------------------------------------------------------------------------------------------ scanPay APIs

    private Map<String, String> order(Caller c, HttpExchange ex, List<Runnable> afterAnswer) {
        String orderId = requiredId(c, "orderId");
        long txnAmt = fen(c, "txnAmt");
        String notifyUrl = c.required("notifyUrl");
        if (!notifyUrl.startsWith("http://") && !notifyUrl.startsWith("https://") || notifyUrl.length() > 256) {
            throw new BizError("PARAM_ERROR", "notifyUrl格式错误");
        }
        String userId = c.required("userId");
        String currencyCode = c.str("currencyCode");
        if (currencyCode != null && !"156".equals(currencyCode)) {
            throw new BizError("PARAM_ERROR", "currencyCode仅支持156(人民币)");
        }
        String payValidTime = c.str("payValidTime");
        if (payValidTime != null && !(FEN.matcher(payValidTime).matches() && payValidTime.length() <= 5)) {
            throw new BizError("PARAM_ERROR", "payValidTime格式错误，须为分钟数");
        }
        JSONArray subOrders = jsonArray(c, "subOrderList");
        if (subOrders != null && !subOrders.isEmpty()) {
            long sum = 0;
            boolean allHaveAmount = true;
            for (Object item : subOrders) {
                if (!(item instanceof JSONObject)) {
                    throw new BizError("PARAM_ERROR", "subOrderList的元素须为JSON对象");
                }
                String amt = ((JSONObject) item).getString("txnAmt");
                if (amt != null && FEN.matcher(amt).matches()) {
                    sum += Long.parseLong(amt);
                } else {
                    allHaveAmount = false;
                }
            }
            if (allHaveAmount && sum != txnAmt) {
                throw new BizError("PARAM_ERROR", "subOrderList的txnAmt之和(" + sum + ")与txnAmt(" + txnAmt + ")不一致");
            }
        }
        boolean authCode = c.str("authCode") != null;
        synchronized (lock) {
            if (orders.containsKey(key(c.merId, orderId))) {
                throw new BizError("ORDER_DUPLICATE", "商户订单号重复");
            }
            Order o = new Order();
            o.appId = c.appId;
            o.merId = c.merId;
            o.orderId = orderId;
            o.userId = userId;
            o.termId = c.str("termId");
            o.tradeScene = c.str("tradeScene");
            o.body = c.str("body");
            o.mchReserved = c.str("mchReserved");
            o.subOrderList = c.str("subOrderList");
            o.txnAmt = txnAmt;
            o.notifyUrl = notifyUrl;
            o.created = now();
            o.expires = payValidTime == null ? null : o.created.plusMinutes(Long.parseLong(payValidTime));
            o.cmbOrderId = "1000" + o.created.format(DATE) + digits(sequence, 12);
            o.state = NOTPAY;
            // Any non-blank authCode pays the order at once here, and the code is never checked.
            // The payType is guessed only from the code's first character. A real payment code is
            // checked by the wallet it belongs to, which can refuse it.
            if (authCode) {
                // the buyer's payment code was scanned: paid at once, notified after the answer
                markPaid(o, c.str("authCode").startsWith("2") ? "ZF" : "WX");
                afterAnswer.add(() -> deliver(o, null));
            } else {
                String host = StringUtils.defaultIfBlank(ex.getRequestHeaders().getFirst("Host"), "127.0.0.1:" + getPort());
                // The qrCode points at this stub's own HTML page (see qrPage), which shows the
                // order with a Pay button. It is not a code a wallet app can scan, as the real
                // gateway's qrCode is.
                o.qrCode = "http://" + host + "/stub/qr/" + o.cmbOrderId;
            }
            orders.put(key(o.merId, o.orderId), o);
            Map<String, String> a = new LinkedHashMap<>();
            a.put("merId", o.merId);
            a.put("orderId", o.orderId);
            a.put("cmbOrderId", o.cmbOrderId);
            a.put("bankOrderNo", o.cmbOrderId);
            a.put("txnAmt", Long.toString(o.txnAmt));
            a.put("txnTime", o.created.format(COMPACT));
            a.put("tradeStatus", o.state);
            if (o.qrCode != null) {
                a.put("qrCode", o.qrCode);
            } else {
                a.put("payType", o.payType);
                a.put("thirdOrderId", o.thirdOrderId);
            }
            return a;
        }
    }

    private Map<String, String> orderQuery(Caller c) {
        synchronized (lock) {
            Order o = findOrder(c);
            if (o == null) {
                throw new BizError("ORDER_NOT_EXIST", "订单不存在");
            }
            String status = tradeStatus(o);
            Map<String, String> a = new LinkedHashMap<>();
            a.put("merId", o.merId);
            a.put("orderId", o.orderId);
            a.put("cmbOrderId", o.cmbOrderId);
            a.put("bankOrderNo", o.cmbOrderId);
            a.put("txnAmt", Long.toString(o.txnAmt));
            a.put("currencyCode", "156");
            a.put("txnTime", o.created.format(COMPACT));
            a.put("tradeStatus", status);
            if (PAID.equals(status)) {
                a.put("payType", o.payType);
                a.put("openId", o.openId);
                a.put("thirdOrderId", o.thirdOrderId);
                a.put("endDate", o.paid.format(DATE));
                a.put("endTime", o.paid.format(CLOCK));
                a.put("refundAmount", Long.toString(refunded(o)));
            }
            return a;
        }
    }

    private Map<String, String> close(Caller c) {
        synchronized (lock) {
            Order o = findOrder(c);
            if (o == null) {
                throw new BizError("ORDER_NOT_EXIST", "订单不存在");
            }
            String status = tradeStatus(o);
            if (PAID.equals(status)) {
                throw new BizError("ORDER_PAID", "订单已支付，不能关闭");
            }
            if (CLOSED.equals(status)) {
                throw new BizError("ORDER_CLOSED", "订单已关闭");
            }
            o.state = CLOSED;
            o.closed = now();
            Map<String, String> a = new LinkedHashMap<>();
            a.put("merId", o.merId);
            a.put("orderId", o.orderId);
            a.put("cmbOrderId", o.cmbOrderId);
            a.put("bankOrderNo", o.cmbOrderId);
            a.put("tradeStatus", o.state);
            return a;
        }
    }

    private Map<String, String> refund(Caller c) {
        String refundId = requiredId(c, "orderId");
        String origOrderId = c.required("origOrderId");
        long txnAmt = fen(c, "txnAmt");
        long amount = fen(c, "refundAmt");
        jsonArray(c, "subRefundOrderList");
        synchronized (lock) {
            Order o = orders.get(key(c.merId, origOrderId));
            if (o == null) {
                throw new BizError("ORDER_NOT_EXIST", "原订单不存在");
            }
            Refund r = refunds.get(key(c.merId, refundId));
            if (r != null) {
                if (r.order != o || r.amount != amount) {
                    throw new BizError("ORDER_DUPLICATE", "退款订单号重复");
                }
                // the same refund again: answered as before, nothing new happens
            } else {
                if (orders.containsKey(key(c.merId, refundId))) {
                    throw new BizError("ORDER_DUPLICATE", "退款订单号与支付订单号重复");
                }
                if (!PAID.equals(tradeStatus(o))) {
                    throw new BizError("ORDER_NOT_PAID", "原订单未支付成功，不能退款");
                }
                if (txnAmt != o.txnAmt) {
                    throw new BizError("PARAM_ERROR", "txnAmt与原订单金额不一致");
                }
                long remaining = o.txnAmt - refunded(o);
                if (remaining <= 0) {
                    throw new BizError("REFUND_AMOUNT_EXCEED", "订单已全额退款");
                }
                if (amount > remaining) {
                    throw new BizError("REFUND_AMOUNT_EXCEED", "退款金额超过可退金额(" + remaining + "分)");
                }
                r = new Refund();
                r.order = o;
                r.refundId = refundId;
                r.amount = amount;
                r.reason = c.str("refundReason");
                r.created = now();
                r.serialNo = "2000" + r.created.format(DATE) + digits(sequence, 12);
                r.status = autoSettleRefunds ? REFUND_SUCCESS : REFUND_PROCESSING;
                r.finished = autoSettleRefunds ? r.created : null;
                o.refunds.put(refundId, r);
                refunds.put(key(c.merId, refundId), r);
            }
            return refundFields(r);
        }
    }

    private static Map<String, String> refundFields(Refund r) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("merId", r.order.merId);
        a.put("orderId", r.refundId);
        a.put("origOrderId", r.order.orderId);
        a.put("bankOrderNo", r.order.cmbOrderId);
        a.put("bankRefundSerialNo", r.serialNo);
        a.put("txnAmt", Long.toString(r.order.txnAmt));
        a.put("refundAmount", Long.toString(r.amount));
        a.put("refundStatus", r.status);
        a.put("txnTime", r.created.format(COMPACT));
        if (r.finished != null) {
            a.put("refundTime", r.finished.format(COMPACT));
        }
        return a;
    }

    /**
     * By refundSerialNo (the merchant's refund orderId or the bank's serial), checked against orderId (the pay order
     * or the refund itself); without refundSerialNo, orderId names the refund.
     */
    private Map<String, String> refundQuery(Caller c) {
        String orderId = c.str("orderId");
        String serialNo = c.str("refundSerialNo");
        if (orderId == null && serialNo == null) {
            throw new BizError("PARAM_ERROR", "orderId、refundSerialNo至少填一个");
        }
        synchronized (lock) {
            Refund r = null;
            if (serialNo != null) {
                r = refunds.get(key(c.merId, serialNo));
                if (r == null) {
                    for (Refund candidate : refunds.values()) {
                        if (candidate.order.merId.equals(c.merId) && candidate.serialNo.equals(serialNo)) {
                            r = candidate;
                        }
                    }
                }
                if (r != null && orderId != null && !orderId.equals(r.order.orderId) && !orderId.equals(r.refundId)) {
                    r = null;
                }
            } else {
                r = refunds.get(key(c.merId, orderId));
            }
            if (r == null) {
                throw new BizError("REFUND_NOT_EXIST", "退款订单不存在");
            }
            return refundFields(r);
        }
    }

    // ------------------------------------------------------------------------------------------------ /stub/*

    private void handleStub(HttpExchange ex, String action) throws IOException {
        Map<String, String> q = formParams(ex);
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (action.equals("state")) {
            send(ex, 200, "application/json", JSON.toJSONString(state(), true));
        } else if (action.startsWith("qr/")) {
            qrPage(ex, action.substring("qr/".length()));
        } else if (!post) {
            send(ex, 405, "text/plain", "use POST for /stub/" + action + "\n");
        } else if (action.equals("pay")) {
            pay(ex, q);
        } else if (action.equals("refund")) {
            settleRefund(ex, q);
        } else if (action.equals("refund-mode")) {
            String auto = StringUtils.trimToEmpty(q.get("auto"));
            if (!"true".equals(auto) && !"false".equals(auto)) {
                send(ex, 400, "text/plain", "auto=true|false is required\n");
                return;
            }
            autoSettleRefunds = Boolean.parseBoolean(auto);
            send(ex, 200, "text/plain", "new refunds " + (autoSettleRefunds ? "succeed at once"
                : "stay PROCESSING until POST /stub/refund") + "\n");
        } else {
            send(ex, 404, "text/plain", "unknown /stub/" + action + "\n");
        }
    }

    /** Orders with this orderId (and merId when given). */
    private Order stubFindOrder(Map<String, String> q) {
        String orderId = q.get("orderId");
        if (StringUtils.isBlank(orderId)) {
            throw new StubError(400, "orderId is required");
        }
        List<Order> found = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.orderId.equals(orderId) && (StringUtils.isBlank(q.get("merId")) || o.merId.equals(q.get("merId")))) {
                found.add(o);
            }
        }
        if (found.isEmpty()) {
            throw new StubError(404, "no such order");
        }
        if (found.size() > 1) {
            throw new StubError(409, "several merchants have orderId " + orderId + "; add merId");
        }
        return found.get(0);
    }

    /** The buyer pays a NOTPAY order; the signed notification goes to the order's notifyUrl. */
    private void pay(HttpExchange ex, Map<String, String> q) throws IOException {
        Order o;
        try {
            synchronized (lock) {
                o = stubFindOrder(q);
                String status = tradeStatus(o);
                if (PAID.equals(status)) {
                    if (!"true".equalsIgnoreCase(q.get("resend"))) {
                        throw new StubError(409, "order " + o.orderId + " is already paid (add resend=true to send its"
                            + " notification again)");
                    }
                } else if (CLOSED.equals(status)) {
                    throw new StubError(409, "order " + o.orderId + " is CLOSED");
                } else {
                    String payType = StringUtils.defaultIfBlank(StringUtils.upperCase(q.get("payType")), "WX");
                    if (!"WX".equals(payType) && !"ZF".equals(payType) && !"YL".equals(payType)) {
                        throw new StubError(400, "payType is WX, ZF or YL");
                    }
                    markPaid(o, payType);
                }
            }
        } catch (StubError e) {
            send(ex, e.status, "text/plain", e.getMessage() + "\n");
            return;
        }
        deliver(o, ex);
    }

    /** The pay notification: version, encoding, signMethod, biz_content (a JSON string) and the stand-in's sign. */
    private String payNotification(Order o) {
        Map<String, String> biz = new LinkedHashMap<>();
        biz.put("merId", o.merId);
        biz.put("orderId", o.orderId);
        biz.put("cmbOrderId", o.cmbOrderId);
        biz.put("userId", o.userId);
        biz.put("txnAmt", Long.toString(o.txnAmt));
        biz.put("dscAmt", "0");
        biz.put("currencyCode", "156");
        biz.put("payType", o.payType);
        biz.put("openId", o.openId);
        biz.put("txnTime", o.created.format(COMPACT));
        biz.put("endDate", o.paid.format(DATE));
        biz.put("endTime", o.paid.format(CLOCK));
        biz.put("thirdOrderId", o.thirdOrderId);
        biz.put("tradeStatus", PAID);
        if (o.mchReserved != null) {
            biz.put("mchReserved", o.mchReserved);
        }
        Map<String, String> n = new LinkedHashMap<>();
        n.put("version", VERSION);
        n.put("encoding", ENCODING);
        n.put("signMethod", SIGN_METHOD);
        n.put("biz_content", JSON.toJSONString(biz));
        n.put("sign", bankSign(n));
        return JSON.toJSONString(n);
    }

    /**
     * POSTs the pay notification; with an exchange, answers it with the notifyUrl's body (X-Stub-Notify-Status: its
     * HTTP status, X-Stub-Ack: whether it answered returnCode=SUCCESS, X-Stub-Ack-Sign: valid|invalid|absent, the
     * ack's sign checked with the merchant's public key).
     */
    private void deliver(Order o, HttpExchange ex) {
        String body;
        synchronized (lock) {
            body = payNotification(o);
        }
        JSONObject entry = new JSONObject(true);
        entry.put("time", LocalDateTime.now(BEIJING).format(TIME_MS));
        entry.put("orderId", o.orderId);
        entry.put("notifyUrl", o.notifyUrl);
        entry.put("body", body);
        int status = 0;
        String answer = null;
        String error = null;
        try {
            HttpResponse<String> r = httpClient.send(HttpRequest.newBuilder(URI.create(o.notifyUrl))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, UTF8)).build(),
                HttpResponse.BodyHandlers.ofString(UTF8));
            status = r.statusCode();
            answer = r.body();
        } catch (IOException | IllegalArgumentException e) {
            error = e.toString();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            error = "interrupted";
        }
        String ack = "no";
        String ackSign = "absent";
        if (error == null && status == 200) {
            try {
                JSONObject a = JSON.parseObject(StringUtils.defaultString(answer).trim());
                if (a != null) {
                    ack = SUCCESS.equals(a.getString("returnCode")) ? "yes" : "no";
                    Object sign = a.get("sign");
                    if (sign != null) {
                        Map<String, String> signed = new TreeMap<>();
                        for (Map.Entry<String, Object> e : a.entrySet()) {
                            if (!"sign".equals(e.getKey()) && e.getValue() != null) {
                                signed.put(e.getKey(), String.valueOf(e.getValue()));
                            }
                        }
                        Merchant m = merchants.get(o.appId);
                        ackSign = CmbSignUtil.sm2Verify(CmbSignUtil.buildSignContent(signed), String.valueOf(sign),
                            m.publicKeyBase64) ? "valid" : "invalid";
                    }
                }
            } catch (JSONException | ClassCastException e) {
                ack = "no";
            }
        }
        entry.put("result", error != null ? "failed: " + error : status + " " + StringUtils.abbreviate(answer, 300));
        entry.put("acknowledged", "yes".equals(ack));
        entry.put("ackSign", ackSign);
        synchronized (lock) {
            notificationLog.add(entry);
            if (notificationLog.size() > MAX_LOG) {
                notificationLog.remove(0);
            }
        }
        System.out.println("[cmb-stub] notification orderId=" + o.orderId + " -> " + o.notifyUrl + ": "
            + entry.getString("result") + " (ack " + ack + ", ack sign " + ackSign + ")");
        if (ex == null) {
            return;
        }
        try {
            if (error != null) {
                send(ex, 502, "text/plain", "notification to " + o.notifyUrl + " failed: " + error + "\n");
                return;
            }
            ex.getResponseHeaders().set("X-Stub-Notify-Status", Integer.toString(status));
            ex.getResponseHeaders().set("X-Stub-Ack", ack);
            ex.getResponseHeaders().set("X-Stub-Ack-Sign", ackSign);
            send(ex, 200, "text/plain", StringUtils.defaultString(answer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bank settles a PROCESSING refund: SUCCESS, or FAIL (its amount is refundable again). */
    private void settleRefund(HttpExchange ex, Map<String, String> q) throws IOException {
        String refundId = q.get("orderId");
        String status = StringUtils.upperCase(q.get("status"));
        if (StringUtils.isBlank(refundId) || !REFUND_SUCCESS.equals(status) && !REFUND_FAIL.equals(status)) {
            send(ex, 400, "text/plain", "orderId (the refund's) and status=SUCCESS|FAIL are required\n");
            return;
        }
        synchronized (lock) {
            List<Refund> found = new ArrayList<>();
            for (Refund r : refunds.values()) {
                if (r.refundId.equals(refundId) && (StringUtils.isBlank(q.get("merId")) || r.order.merId.equals(q.get("merId")))) {
                    found.add(r);
                }
            }
            if (found.size() != 1) {
                send(ex, found.isEmpty() ? 404 : 409, "text/plain", found.isEmpty() ? "no such refund\n"
                    : "several merchants have refund orderId " + refundId + "; add merId\n");
                return;
            }
            Refund r = found.get(0);
            if (!REFUND_PROCESSING.equals(r.status)) {
                send(ex, 409, "text/plain", "refund " + refundId + " is " + r.status + ", not " + REFUND_PROCESSING + "\n");
                return;
            }
            r.status = status;
            r.finished = now();
            send(ex, 200, "application/json", JSON.toJSONString(refundFields(r), true));
        }
    }

    private void qrPage(HttpExchange ex, String cmbOrderId) throws IOException {
        Order o = null;
        String status = null;
        synchronized (lock) {
            for (Order candidate : orders.values()) {
                if (candidate.cmbOrderId.equals(cmbOrderId)) {
                    o = candidate;
                    status = tradeStatus(o);
                }
            }
        }
        if (o == null) {
            send(ex, 404, "text/plain", "no order behind this code\n");
            return;
        }
        String pay = "/stub/pay?orderId=" + URLEncoder.encode(o.orderId, UTF8) + "&merId=" + URLEncoder.encode(o.merId, UTF8);
        send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>CMB scan-pay stand-in"
            + "</title></head><body><h1>CMB scan-pay stand-in</h1><p>" + escapeHtml(o.body) + "</p><p>merId "
            + escapeHtml(o.merId) + ", orderId " + escapeHtml(o.orderId) + ", txnAmt " + o.txnAmt + " fen, tradeStatus "
            + status + "</p><form method=\"post\" action=\"" + pay + "\"><select name=\"payType\"><option>WX</option>"
            + "<option>ZF</option><option>YL</option></select> <button type=\"submit\">Pay</button></form></body></html>");
    }

    private JSONObject state() {
        synchronized (lock) {
            JSONObject s = new JSONObject(true);
            JSONArray ms = new JSONArray();
            for (Map.Entry<String, Merchant> e : merchants.entrySet()) {
                JSONObject j = new JSONObject(true);
                j.put("appId", e.getKey());
                j.put("merId", e.getValue().merId);
                ms.add(j);
            }
            s.put("merchants", ms);
            s.put("bankPublicKey", bankPublicKeyBase64);
            s.put("autoSettleRefunds", autoSettleRefunds);
            JSONArray os = new JSONArray();
            for (Order o : orders.values()) {
                JSONObject j = new JSONObject(true);
                j.put("appId", o.appId);
                j.put("merId", o.merId);
                j.put("orderId", o.orderId);
                j.put("cmbOrderId", o.cmbOrderId);
                j.put("tradeStatus", tradeStatus(o));
                j.put("txnAmt", o.txnAmt);
                j.put("body", o.body);
                j.put("userId", o.userId);
                j.put("termId", o.termId);
                j.put("tradeScene", o.tradeScene);
                j.put("subOrderList", o.subOrderList);
                j.put("notifyUrl", o.notifyUrl);
                j.put("qrCode", o.qrCode);
                j.put("created", o.created.format(TIME));
                j.put("expires", o.expires == null ? null : o.expires.format(TIME));
                j.put("paid", o.paid == null ? null : o.paid.format(TIME));
                j.put("closed", o.closed == null ? null : o.closed.format(TIME));
                j.put("payType", o.payType);
                j.put("thirdOrderId", o.thirdOrderId);
                j.put("refunded", refunded(o));
                JSONArray rs = new JSONArray();
                for (Refund r : o.refunds.values()) {
                    JSONObject rj = new JSONObject(true);
                    rj.put("orderId", r.refundId);
                    rj.put("bankRefundSerialNo", r.serialNo);
                    rj.put("refundAmount", r.amount);
                    rj.put("refundStatus", r.status);
                    rj.put("refundReason", r.reason);
                    rj.put("created", r.created.format(TIME));
                    rj.put("finished", r.finished == null ? null : r.finished.format(TIME));
                    rs.add(rj);
                }
                j.put("refunds", rs);
                os.add(j);
            }
            s.put("orders", os);
            s.put("notifications", new JSONArray(new ArrayList<>(notificationLog)));
            return s;
        }
    }

    // ------------------------------------------------------------------------------------------------ state types

    private static final class Caller {
        final String appId;
        final Merchant merchant;
        final JSONObject biz;
        String merId;

        Caller(String appId, Merchant merchant, JSONObject biz) {
            this.appId = appId;
            this.merchant = merchant;
            this.biz = biz;
        }

        /** The trimmed value, null when missing, JSON null or blank. */
        String str(String name) {
            Object v = biz.get(name);
            return v == null ? null : StringUtils.trimToNull(String.valueOf(v));
        }

        String required(String name) {
            String v = str(name);
            if (v == null) {
                throw new BizError("PARAM_ERROR", "缺少参数" + name);
            }
            return v;
        }
    }

    private static final class Order {
        String appId;
        String merId;
        String orderId;
        String cmbOrderId;
        String userId;
        String termId;
        String tradeScene;
        String body;
        String mchReserved;
        String subOrderList;
        long txnAmt;
        String notifyUrl;
        String qrCode;
        String state;
        LocalDateTime created;
        LocalDateTime expires;
        LocalDateTime paid;
        LocalDateTime closed;
        String payType;
        String thirdOrderId;
        String openId;
        final Map<String, Refund> refunds = new LinkedHashMap<>();
    }

    private static final class Refund {
        Order order;
        String refundId;
        String serialNo;
        long amount;
        String reason;
        String status;
        LocalDateTime created;
        LocalDateTime finished;
    }

    /** returnCode=FAIL: the request itself is wrong (headers, apisign, sign, merchant). */
    private static final class ProtocolError extends RuntimeException {
        final String code;

        ProtocolError(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    /** returnCode=SUCCESS, respCode=FAIL with errCode / respMsg. */
    private static final class BizError extends RuntimeException {
        final String code;

        BizError(String code, String message) {
            super(message, null, false, false);
            this.code = code;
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
