// Stand-in for Aliyun's SMS API (dysmsapi.aliyuncs.com, RPC style, action SendSms), for local runs and tests.
package stub.aliyun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small Aliyun SMS API ({@code dysmsapi} 2017-05-25) over plain http: it takes {@code SendSms} as a GET or POST to
 * {@code /} with {@code PhoneNumbers, SignName, TemplateCode, TemplateParam} in the query and/or a form body, either
 * signed the RPC v1 way ({@code Action, AccessKeyId, Signature, ...} parameters) or the v3 way the
 * {@code dysmsapi20170525} 2.0.24 SDK uses ({@code x-acs-action: SendSms}, {@code x-acs-version: 2017-05-25} and
 * {@code Authorization: ACS3-HMAC-SHA256 Credential=<AccessKeyId>,...}). The access key id must be the one it was started with,
 * otherwise it answers 404 {@code InvalidAccessKeyId.NotFound} as Aliyun does; a missing phone number, sign name
 * or template gets 400 {@code MissingPhoneNumbers} etc. A good call answers
 * {@code {"Code":"OK","Message":"OK","BizId":..,"RequestId":..}} and is recorded: {@link #getMessages()} and
 * {@code GET /stub/messages} (JSON array) list each one. The signature is not checked.
 */
public class AliyunSmsStub {

    public static final int DEFAULT_PORT = 18093;
    public static final String DEFAULT_ACCESS_KEY_ID = "local-access-key";

    private final int port;
    private final String accessKeyId;
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong bizIds = new AtomicLong(System.currentTimeMillis() % 1000000L * 1000L);
    private HttpServer server;
    private ExecutorService executor;

    public AliyunSmsStub(int port, String accessKeyId) {
        this.port = port;
        this.accessKeyId = accessKeyId;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String keyId = args.length > 1 ? args[1] : DEFAULT_ACCESS_KEY_ID;
        AliyunSmsStub stub = new AliyunSmsStub(port, keyId);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("Aliyun SMS API stand-in listening on http://127.0.0.1:" + stub.getPort()
            + " (access key id " + keyId + ")");
    }

    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    /**
     * The messages sent so far, oldest first: PhoneNumbers, SignName, TemplateCode, TemplateParam, BizId.
     */
    public List<Map<String, String>> getMessages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("/stub/messages".equals(path)) {
                StringBuilder json = new StringBuilder("[");
                for (Map<String, String> message : messages) {
                    json.append(json.length() > 1 ? "," : "").append(toJson(message));
                }
                send(exchange, 200, json.append(']').toString());
                return;
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            String requestId = UUID.randomUUID().toString().toUpperCase();
            Map<String, String> answer = new LinkedHashMap<>();
            String action = params.getOrDefault("Action", exchange.getRequestHeaders().getFirst("x-acs-action"));
            if (!"SendSms".equals(action)) {
                answer.put("Code", "InvalidAction.NotFound");
                answer.put("Message", "Specified api is not found, please check your url and method.");
                answer.put("RequestId", requestId);
                send(exchange, 404, toJson(answer));
                return;
            }
            if (!accessKeyId.equals(accessKeyId(params, exchange.getRequestHeaders().getFirst("Authorization")))) {
                answer.put("Code", "InvalidAccessKeyId.NotFound");
                answer.put("Message", "Specified access key is not found.");
                answer.put("RequestId", requestId);
                send(exchange, 404, toJson(answer));
                return;
            }
            for (String name : new String[] {"PhoneNumbers", "SignName", "TemplateCode"}) {
                if (params.get(name) == null || params.get(name).isEmpty()) {
                    answer.put("Code", "Missing" + name);
                    answer.put("Message", name + " is mandatory for this action.");
                    answer.put("RequestId", requestId);
                    send(exchange, 400, toJson(answer));
                    return;
                }
            }
            String bizId = bizIds.incrementAndGet() + "^0";
            Map<String, String> message = new LinkedHashMap<>();
            message.put("PhoneNumbers", params.get("PhoneNumbers"));
            message.put("SignName", params.get("SignName"));
            message.put("TemplateCode", params.get("TemplateCode"));
            message.put("TemplateParam", params.get("TemplateParam"));
            message.put("BizId", bizId);
            messages.add(message);
            answer.put("Code", "OK");
            answer.put("Message", "OK");
            answer.put("BizId", bizId);
            answer.put("RequestId", requestId);
            send(exchange, 200, toJson(answer));
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"Code\":\"InternalError\",\"Message\":\"" + escape(String.valueOf(e)) + "\"}");
        } finally {
            exchange.close();
        }
    }

    /**
     * The caller's access key id: the {@code AccessKeyId} parameter (signature v1), or the {@code Credential} of an
     * {@code Authorization: ACS3-HMAC-SHA256 Credential=..,SignedHeaders=..,Signature=..} header (v3, as the SDK sends it).
     */
    private static String accessKeyId(Map<String, String> params, String authorization) {
        if (params.containsKey("AccessKeyId")) {
            return params.get("AccessKeyId");
        }
        if (authorization != null && authorization.startsWith("ACS3-")) {
            for (String part : authorization.substring(authorization.indexOf(' ') + 1).split(",")) {
                if (part.trim().startsWith("Credential=")) {
                    return part.trim().substring("Credential=".length());
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String toJson(Map<String, String> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(escape(entry.getKey())).append("\":");
            json.append(entry.getValue() == null ? "null" : '"' + escape(entry.getValue()) + '"');
        }
        return json.append('}').toString();
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
