/*
 * Sends JSON POST requests to the payment gateway through one pooled HttpClient that is built once
 * when the class loads. Static setup runs in textual order: timeouts first, then the connection
 * manager, whose limits the static block sets before the client is built on it. postJson turns
 * each reply into a Response and closes the HTTP response in a finally block. isTimeout and
 * isConnectionError let callers classify the IOException it throws.
 */
package cn.mirevo.pay.channel.cmb;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 招商银行聚合支付 HTTP 客户端
 * <p>
 * 支持：连接超时 5s、读取超时 30s、请求未发出时自动重试最多 3 次、连接池复用。
 * 报文格式 UTF-8、HTTP 方法 POST、请求类型 application/json。
 */
public class CmbHttpClient {

    /**
     * 连接建立超时（毫秒）：TCP 三次握手在此时间内未完成则放弃。
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * 读取超时（毫秒）：已建立连接后，等待服务端响应数据的时间。
     */
    private static final int SOCKET_TIMEOUT_MS = 30_000;

    /**
     * 从连接池获取可用连接的等待超时（毫秒）。
     * 连接池满时，线程最多等待此时间仍取不到连接会抛 ConnectionPoolTimeoutException。
     */
    private static final int CONNECTION_REQUEST_TIMEOUT_MS = 2000;

    /** 连接池最大总连接数：池内连接总数上限 */
    private static final int MAX_TOTAL = 100;

    /**
     * 单路由（host:port）最大连接数：同一网关地址下同时维持的连接数。
     * 设为总连接数的 20%，避免单目标占满连接池。
     */
    private static final int DEFAULT_MAX_PER_ROUTE = 20;

    /** 自动重试次数 */
    private static final int RETRY_COUNT = 3;

    /** HTTP 响应封装：状态码、原因短语与响应体 */
    public static class Response {
        private final int statusCode;
        private final String reasonPhrase;
        private final String body;

        /**
         * Null arguments become empty strings, so getReasonPhrase and getBody never return null.
         */
        public Response(int statusCode, String reasonPhrase, String body) {
            this.statusCode = statusCode;
            this.reasonPhrase = reasonPhrase != null ? reasonPhrase : "";
            this.body = body != null ? body : "";
        }

        public int getStatusCode() { return statusCode; }
        public String getReasonPhrase() { return reasonPhrase; }
        public String getBody() { return body; }
    }

    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(SOCKET_TIMEOUT_MS)
            .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT_MS)
            .build();

    private static final PoolingHttpClientConnectionManager CONNECTION_MANAGER =
            new PoolingHttpClientConnectionManager();

    static {
        // This runs before HTTP_CLIENT is built, so the client gets a pool of at most 100
        // connections, with 20 per host and port.
        CONNECTION_MANAGER.setMaxTotal(MAX_TOTAL);
        CONNECTION_MANAGER.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);
    }

    /** 单例 HttpClient，支持重试与连接池 */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .setConnectionManager(CONNECTION_MANAGER)
            .setDefaultRequestConfig(REQUEST_CONFIG)
            .setRetryHandler(new DefaultHttpRequestRetryHandler(RETRY_COUNT, false))
            .build();

    private CmbHttpClient() { }

    /**
     * 发送 POST JSON 请求
     *
     * @param url     完整请求地址
     * @param body    请求体 JSON
     * @param headers 可选请求头
     * @return 响应状态码、原因短语与响应体
     */
    public static Response postJson(String url, String body, Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(REQUEST_CONFIG);
        StringEntity entity = new StringEntity(body, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8));
        post.setEntity(entity);
        post.setHeader("Content-Type", "application/json;charset=UTF-8");
        // Caller headers are applied after the default Content-Type, and setHeader replaces by
        // name, so a caller can override that header. A null map adds nothing.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }
        // With requestSentRetryEnabled false, the retry handler repeats a POST only if it was not
        // fully sent. Timeouts and refused connections are on the handler's non-retriable list, so
        // they reach the caller at once.
        CloseableHttpResponse response = HTTP_CLIENT.execute(post);
        try {
            // A missing status line gives status 0 and an empty reason phrase instead of an error.
            int statusCode = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : 0;
            String reasonPhrase = response.getStatusLine() != null ? response.getStatusLine().getReasonPhrase() : "";
            HttpEntity respEntity = response.getEntity();
            // A reply with no entity is an error for every status, including 204.
            if (respEntity == null) {
                throw new IOException("招商接口返回空报文，HTTP状态码=" + statusCode + "，reasonPhrase=" + reasonPhrase);
            }
            String respBody = EntityUtils.toString(respEntity, StandardCharsets.UTF_8);
            // A blank body is an error unless the status is 204. For example, 200 with "  "
            // throws, while 204 with an empty body returns a Response whose body is empty.
            if (respBody != null && respBody.trim().isEmpty() && statusCode != 204) {
                throw new IOException("招商接口返回空报文，HTTP状态码=" + statusCode + "，reasonPhrase=" + reasonPhrase);
            }
            return new Response(statusCode, reasonPhrase, respBody != null ? respBody : "");
        } finally {
            // Closing here releases the pooled connection on every path, including the two
            // IOExceptions thrown above.
            response.close();
        }
    }

    /**
     * 判断是否为超时异常（SocketTimeoutException、ConnectTimeoutException），含异常链中的原因
     */
    public static boolean isTimeout(Throwable t) {
        if (t == null) {
            return false;
        }
        // Recurses through getCause, so a timeout wrapped in any number of other exceptions still
        // counts; reaching null ends the walk with false.
        return (t instanceof SocketTimeoutException)
                || (t instanceof ConnectTimeoutException)
                || (t.getCause() != null && isTimeout(t.getCause()));
    }

    /**
     * 判断是否为连接失败（HttpHostConnectException，如连接被拒绝），含异常链中的原因
     */
    public static boolean isConnectionError(Throwable t) {
        if (t == null) {
            return false;
        }
        // Works like isTimeout but matches HttpHostConnectException, so a refused connection
        // wrapped in another IOException returns true.
        return (t instanceof HttpHostConnectException)
                || (t.getCause() != null && isConnectionError(t.getCause()));
    }
}
