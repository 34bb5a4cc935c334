// Part of the stand-in for the app's server: one request as the handlers see it, and their replies.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Exchange {
    public final StubServer server;
    public final String method;
    /** The endpoint's path below /mas/mobile/, e.g. "logUser" or "apk/kfc-1.1.apk". */
    public final String endpoint;
    public final Map<String, String> query = new LinkedHashMap<>();
    public final String body;
    /** What the request log line shows after the path; handlers may replace it (e.g. with the serviceName). */
    public String summary;
    private final HttpExchange http;
    private int status;

    Exchange(StubServer server, HttpExchange http, String endpoint) throws IOException {
        this.server = server;
        this.http = http;
        this.method = http.getRequestMethod();
        this.endpoint = endpoint;
        String q = http.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        this.body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        this.summary = body.isEmpty() ? (q == null ? "" : "?" + q) : body;
    }

    /** The address the app used to reach this server, with the virtual dir: http://127.0.0.1:18080/kfc */
    public String baseUrl() {
        String host = http.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + server.port();
        return "http://" + host + server.virtualDir();
    }

    public void json(Object value) throws IOException {
        send(200, "application/json;charset=UTF-8", null, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends bytes as a download: Content-Type, Content-Disposition (attachment; filename=...) and Content-Length. */
    public void file(String contentType, String fileName, byte[] data) throws IOException {
        send(200, contentType, "attachment; filename=\"" + fileName + "\"", data);
    }

    public void fail(int code, String message) throws IOException {
        send(code, "text/plain;charset=UTF-8", null, message.getBytes(StandardCharsets.UTF_8));
    }

    void send(int code, String contentType, String disposition, byte[] data) throws IOException {
        status = code;
        http.getResponseHeaders().set("Content-Type", contentType);
        if (disposition != null) http.getResponseHeaders().set("Content-Disposition", disposition);
        http.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = http.getResponseBody()) {
            os.write(data);
        }
    }

    int status() {
        return status;
    }
}
