// Shared plumbing of the stand-ins in stubs/ (Alipay, WeChat Pay, CMB, Aliyun SMS): the loopback HTTP server
// they listen on and the form, answer and number helpers they all use.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public final class StubHttp {

    private StubHttp() {
    }

    /** A started server on the loopback address and port, every path to handler, on daemon threads named name. */
    public static HttpServer listen(int port, String name, HttpHandler handler) {
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            // answers leave in one go instead of waiting ~40 ms for the client's delayed ACK
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on port " + port, e);
        }
        server.setExecutor(Executors.newCachedThreadPool(daemon(name)));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void stop(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    /** The URL query plus a form-encoded POST body, decoded as UTF-8; a repeated name keeps its values joined by ','. */
    public static Map<String, String> formParams(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String contentType = StringUtils.defaultString(ex.getRequestHeaders().getFirst("Content-Type"));
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())
            && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1), params);
            }
        }
        return params;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (StringUtils.isEmpty(raw)) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.merge(key, value, (a, b) -> a + "," + b);
        }
    }

    public static String escapeHtml(String s) {
        return StringUtils.defaultString(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /** length digits: random ones, then the sequence's next number (its last digits when it is longer). */
    public static String digits(AtomicLong sequence, int length) {
        String s = Long.toString(sequence.incrementAndGet());
        s = s.substring(Math.max(0, s.length() - length));
        StringBuilder b = new StringBuilder(length);
        while (b.length() + s.length() < length) {
            b.append(ThreadLocalRandom.current().nextInt(10));
        }
        return b.append(s).toString();
    }

    public static String randomAlnum(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return b.toString();
    }
}
