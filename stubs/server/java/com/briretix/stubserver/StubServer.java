// Stand-in for the product's server: the HTTP side (api/<method> calls and static/ paths) on 127.0.0.1.
package com.briretix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the product's server. The app's DataService POSTs form parameters to
 * {@code <base>api/<method>}; every answer is computed from the in-memory {@link State} loaded
 * from a JSON data file (sample: stubs/server/sample-data.json). Any other path (static/... pages,
 * covers, avatars) answers with a tiny page, a 1x1 png for image paths, or the stored bytes of an
 * upload (static/files/<id>).
 * <p>
 * Run it (from the project's root; gson from the local Maven repository):
 * <pre>
 * GSON=$(find ~/.m2 -name 'gson-2.10.1.jar' | head -1)
 * javac -cp $GSON -d target/stubserver stubs/server/java/com/briretix/stubserver/*.java
 * java -cp target/stubserver:$GSON com.briretix.stubserver.StubServer 8686 stubs/server/sample-data.json
 * </pre>
 * In a test: {@code StubServer s = StubServer.start(0, "stubs/server/sample-data.json");}
 * then {@code s.getPort()} and {@code s.stop()}.
 */
public class StubServer {
    /** One api call: computes the answer to a request whose version and token are checked. */
    interface Call {
        Map<String, Object> answer(Req req);
    }

    /** The parameters of a request and its user (null for login). */
    static class Req {
        final Map<String, String> params;
        State.User user;

        Req(Map<String, String> params) {
            this.params = params;
        }

        String opt(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String get(String name) {
            String v = opt(name);
            if (v == null) throw new Failure("缺少参数 " + name);
            return v;
        }

        long getLong(String name) {
            try {
                return Long.parseLong(get(name));
            } catch (NumberFormatException e) {
                throw new Failure("参数错误 " + name);
            }
        }

        int getInt(String name) {
            return (int) getLong(name);
        }
    }

    /** Ends a call with {code:1, msg}. */
    static class Failure extends RuntimeException {
        Failure(String msg) {
            super(msg);
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final State state;

    private StubServer(HttpServer http, State state) {
        this.http = http;
        this.state = state;
    }

    /** Loads dataFile and serves it on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, String dataFile) {
        try {
            State state = State.load(dataFile);
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer server = new StubServer(http, state);
            Api api = new Api(state, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
            for (Map.Entry<String, Call> e : api.calls().entrySet()) {
                http.createContext("/api/" + e.getKey(), server.apiHandler(e.getKey(), e.getValue()));
            }
            http.createContext("/", server::serveStatic);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/sample-data.json";
        StubServer server = start(port, dataFile);
        System.out.println("http://127.0.0.1:" + server.getPort() + "/");
    }

    private HttpHandler apiHandler(final String name, final Call call) {
        return ex -> {
            if (!ex.getRequestURI().getPath().equals("/api/" + name)) {
                write(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> answer;
            synchronized (state) {
                answer = answer(name, call, params(ex));
            }
            write(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        };
    }

    /** Version first (code 3), then the token (code 2, not for login), then the call. */
    private Map<String, Object> answer(String name, Call call, Map<String, String> params) {
        if (olderThan(params.get("ver"), state.minVersion)) return Api.fail(3, "客户端版本过低，请升级");
        Req req = new Req(params);
        if (!name.equals("login")) {
            req.user = state.userByToken(params.get("token"));
            if (req.user == null) return Api.fail(2, "登录已失效，请重新登录");
        }
        try {
            return call.answer(req);
        } catch (Failure e) {
            return Api.fail(1, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Api.fail(1, "服务器错误 " + e);
        }
    }

    /** Compares dotted numbers ("4.61.004" > "4.60.9"); a missing version is the oldest. */
    static boolean olderThan(String ver, String min) {
        if (ver == null) return true;
        String[] a = ver.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The query string and the form-encoded body together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void serveStatic(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        State.Upload upload;
        synchronized (state) {
            upload = path.startsWith("/static/files/") ? state.uploads.get(path.substring("/static/files/".length())) : null;
        }
        if (upload != null) {
            write(ex, 200, "application/octet-stream", upload.bytes);
        } else if (path.matches("(?i).*\\.(png|jpe?g|gif)$")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
            write(ex, 200, "image/png", png.toByteArray());
        } else {
            String page = "<html><body>" + path + "</body></html>";
            write(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void write(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
