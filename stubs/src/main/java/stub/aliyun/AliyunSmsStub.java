// Stand-in for Aliyun's SMS API (dysmsapi.aliyuncs.com, RPC style, action SendSms), for local runs and tests.
package stub.aliyun;

import static stub.StubHttp.formParams;
import static stub.StubHttp.send;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import stub.StubHttp;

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
    private static final String JSON_TYPE = "application/json";

    private final int port;
    private final String accessKeyId;
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong bizIds = new AtomicLong(System.currentTimeMillis() % 1000000L * 1000L);
    private HttpServer server;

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
        if (server == null) {
            server = StubHttp.listen(port, "aliyun-sms-stub", this::handle);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            StubHttp.stop(server);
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
                send(exchange, 200, JSON_TYPE, JSON.toJSONString(messages));
                return;
            }
            Map<String, String> params = formParams(exchange);
            String requestId = UUID.randomUUID().toString().toUpperCase();
            Map<String, String> answer = new LinkedHashMap<>();
            String action = params.getOrDefault("Action", exchange.getRequestHeaders().getFirst("x-acs-action"));
            if (!"SendSms".equals(action)) {
                answer.put("Code", "InvalidAction.NotFound");
                answer.put("Message", "Specified api is not found, please check your url and method.");
                answer.put("RequestId", requestId);
                send(exchange, 404, JSON_TYPE, JSON.toJSONString(answer));
                return;
            }
            if (!accessKeyId.equals(accessKeyId(params, exchange.getRequestHeaders().getFirst("Authorization")))) {
                answer.put("Code", "InvalidAccessKeyId.NotFound");
                answer.put("Message", "Specified access key is not found.");
                answer.put("RequestId", requestId);
                send(exchange, 404, JSON_TYPE, JSON.toJSONString(answer));
                return;
            }
            // Any non-empty PhoneNumbers, SignName and TemplateCode is accepted here. Aliyun also
            // rejects a malformed number and a sign or template that is not approved, with isv.*
            // codes.
            for (String name : new String[] {"PhoneNumbers", "SignName", "TemplateCode"}) {
                if (params.get(name) == null || params.get(name).isEmpty()) {
                    answer.put("Code", "Missing" + name);
                    answer.put("Message", name + " is mandatory for this action.");
                    answer.put("RequestId", requestId);
                    send(exchange, 400, JSON_TYPE, JSON.toJSONString(answer));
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
            send(exchange, 200, JSON_TYPE, JSON.toJSONString(answer));
        } catch (RuntimeException e) {
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("Code", "InternalError");
            answer.put("Message", String.valueOf(e));
            send(exchange, 500, JSON_TYPE, JSON.toJSONString(answer));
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

}
