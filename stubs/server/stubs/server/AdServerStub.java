// Stand-in for the ad server, for the example and the tests: NOT the real server.
// A small com.sun.net.httpserver server on 127.0.0.1 (default port 18765, AppConfig.AD_SERVER_URL)
// that answers RtaClient's requests from stubs/server/ads.json and serves its own images.
//   POST /launch    -> {"code":0,"msg":"ok", + ads.json "launch"}
//   POST /ad        -> {"code":0,"msg":"ok","ads":[first `count` of ads.json "ads"]}; bad appId -> code 1
//   POST /feedback  -> {"code":0,"msg":"ok"}; the body is kept (feedbacks())
//   GET  /img/<name>.png (from stubs/server/img/), /landing, /apk/demo.apk
// "{base}" in the ad strings is replaced by this server's http://127.0.0.1:port.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServerStub {

    public static final int DEFAULT_PORT = 18765;
    private static final String DATA_DIR = "stubs/server";   // relative to the working dir (or class path)

    private static AdServerStub running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final JsonObject launch;
    private final JsonArray ads;
    private final List<String> feedbacks = new ArrayList<>();
    private final boolean verbose = Boolean.getBoolean("stubs.verbose");

    /** Starts on the default port, or returns the one already running in this JVM. */
    public static AdServerStub start() {
        return start(DEFAULT_PORT);
    }

    /** Starts on {@code port} (0 = any free port), or returns the one already running in this JVM. */
    public static synchronized AdServerStub start(int port) {
        if (running == null) {
            try {
                running = new AdServerStub(port);
            } catch (IOException e) {
                throw new IllegalStateException("AdServerStub: cannot start on port " + port + ": " + e, e);
            }
        }
        return running;
    }

    private AdServerStub(int port) throws IOException {
        JsonObject data = JsonParser.parseString(new String(readData("ads.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        launch = data.has("launch") ? data.getAsJsonObject("launch") : new JsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ads = JsonParser.parseString(new Gson().toJson(data.get("ads")).replace("{base}", baseUrl))
                .getAsJsonArray();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AdServerStub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (AdServerStub.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** e.g. http://127.0.0.1:18765 */
    public String baseUrl() {
        return baseUrl;
    }

    /** Bodies of the feedback reports received, in order. */
    public List<String> feedbacks() {
        synchronized (feedbacks) {
            return new ArrayList<>(feedbacks);
        }
    }

    public void clearFeedbacks() {
        synchronized (feedbacks) {
            feedbacks.clear();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            boolean get = "GET".equals(ex.getRequestMethod());
            switch (path) {
                case "/launch":
                case "/ad":
                case "/feedback":
                    if (!post) {
                        send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    } else {
                        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                        sendJson(ex, api(path, body));
                    }
                    return;
                case "/landing":
                    if (get) {
                        send(ex, 200, "text/html; charset=utf-8",
                                "<html><body><h1>Demo landing page</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
                case "/apk/demo.apk":
                    if (get) {
                        // an empty zip archive: stands for the apk
                        byte[] emptyZip = new byte[22];
                        emptyZip[0] = 'P';
                        emptyZip[1] = 'K';
                        emptyZip[2] = 5;
                        emptyZip[3] = 6;
                        send(ex, 200, "application/vnd.android.package-archive", emptyZip);
                        return;
                    }
                    break;
                default:
                    if (get && path.startsWith("/img/")) {
                        String name = path.substring("/img/".length());
                        byte[] img = name.matches("[A-Za-z0-9_.-]+\\.png") ? readDataOrNull("img/" + name) : null;
                        if (img != null) {
                            send(ex, 200, "image/png", img);
                            return;
                        }
                    }
                    break;
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String path, String body) {
        JsonObject req;
        try {
            JsonElement e = JsonParser.parseString(body);
            req = e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            req = null;
        }
        if (req == null) {
            return result(1, "body illegal");
        }
        switch (path) {
            case "/launch": {
                JsonObject resp = result(0, "ok");
                for (String key : launch.keySet()) {
                    resp.add(key, launch.get(key).deepCopy());
                }
                return resp;
            }
            case "/ad": {
                String appId = string(req, "appId");
                if (appId == null || !appId.matches("[0-9]+")) {
                    return result(1, "appId illegal");
                }
                int count = 1;
                try {
                    if (req.has("count") && !req.get("count").isJsonNull()) {
                        count = Math.max(1, req.get("count").getAsInt());
                    }
                } catch (RuntimeException e) {
                    return result(1, "count illegal");
                }
                JsonArray list = new JsonArray();
                for (int i = 0; i < ads.size() && i < count; i++) {
                    list.add(ads.get(i).deepCopy());
                }
                JsonObject resp = result(0, "ok");
                resp.add("ads", list);
                return resp;
            }
            default: { // /feedback
                synchronized (feedbacks) {
                    feedbacks.add(body);
                }
                if (verbose) {
                    System.out.println("AdServerStub feedback: " + body);
                }
                return result(0, "ok");
            }
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readData(String name) throws IOException {
        byte[] b = readDataOrNull(name);
        if (b == null) {
            throw new IOException(DATA_DIR + "/" + name + " not found (working dir "
                    + System.getProperty("user.dir") + ", nor on the class path)");
        }
        return b;
    }

    // stubs/server/<name> under the working dir or one of its parents, else /stubs/server/<name> on the class path
    private static byte[] readDataOrNull(String name) throws IOException {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, DATA_DIR + "/" + name);
            if (f.isFile()) {
                return Files.readAllBytes(f.toPath());
            }
        }
        try (InputStream in = AdServerStub.class.getResourceAsStream("/" + DATA_DIR + "/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
