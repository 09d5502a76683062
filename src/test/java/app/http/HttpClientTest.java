/*
 * Runs HttpClient against a local HttpServer on a free port. A numeric path answers with that
 * status, bad answers with a non-JSON body, and any other path gets 200, each with the body of
 * code 7 and msg ok. The handler also counts hits per path and records the method, raw query and
 * request body. Recorder collects callbacks in thread-safe lists, and await polls them until the
 * expected number arrives or five seconds pass. One test checks success for post, get and getRaw;
 * the other checks which failures are retried and how they are reported.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldevan.cantaloupe.bean.BaseResp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String base;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /** Answers /<status> with that status and a JSON body; records method, query and body. */
    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The leading slash is stripped so the path can be parsed as a status code or matched
            // against bad.
            String path = ex.getRequestURI().getPath().substring(1);
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = (path.equals("bad") ? "not json" : "{\"code\":7,\"msg\":\"ok\"}").getBytes(StandardCharsets.UTF_8);
            // Sending the body length gives a fixed-length response; for example, path 500 answers
            // with status 500 and the same JSON body.
            ex.sendResponseHeaders(path.matches("\\d+") ? Integer.parseInt(path) : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Serialized as the JSON body of a POST; the space in name shows it is sent as is.
     */
    static class Query {
        String name = "a b";
        int page = 2;
    }

    /**
     * Serialized as GET query parameters: q needs percent-encoding of a space, an ampersand, an
     * equals sign, a non-ASCII letter and a hash, and the null field none must be left out.
     */
    static class Search {
        String q = "a b&c=é#";
        String none;
        int page = 2;
    }

    static class Recorder implements ResultCallback<BaseResp> {
        final List<Object[]> files = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();

        /**
         * Every success lands here with the parsed result, the response text and, for getRaw only,
         * the file the body was written to.
         */
        @Override
        public void onFile(BaseResp result, String text, File file) {
            files.add(new Object[]{result, text, file});
        }

        @Override
        public void onFailure(boolean transfinite, String msg) {
            failures.add(transfinite + ":" + msg);
        }

        int count() {
            return files.size() + failures.size();
        }
    }

    private static void await(Recorder r, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms with a 5 s limit and then asserts the exact count, so a missing
        // callback fails the test instead of hanging it.
        while (r.count() < n && System.currentTimeMillis() < end) {
            TimeUnit.MILLISECONDS.sleep(10);
        }
        assertEquals(n, r.count());
    }

    @Test
    public void postGetAndGetRawDeliverTheAnswer() throws Exception {
        Recorder post = new Recorder();
        HttpClient.post(base + "p", new Query(), BaseResp.class, 0, post);
        await(post, 1);
        BaseResp resp = (BaseResp) post.files.get(0)[0];
        assertEquals(7, resp.getCode());
        assertEquals("ok", resp.getMsg());
        assertNull(post.files.get(0)[2]);
        // The raw query is null because POST sends the fields only in the body.
        assertEquals("POST null {\"name\":\"a b\",\"page\":2}", seen.get(0));

        Recorder get = new Recorder();
        HttpClient.get(base + "g", new Search(), BaseResp.class, 0, get);
        await(get, 1);
        assertEquals(7, ((BaseResp) get.files.get(0)[0]).getCode());
        String getLine = seen.get(1);
        // A space is %20, & is %26, = is %3D, é is its UTF-8 bytes %C3%A9 and # is %23, so no
        // character can split the value or end the query.
        assertTrue(getLine, getLine.startsWith("GET ") && getLine.contains("q=a%20b%26c%3D%C3%A9%23")
                && getLine.contains("page=2") && !getLine.contains("none"));

        Recorder raw = new Recorder();
        HttpClient.getRaw(base + "r", null, BaseResp.class, 0, raw);
        await(raw, 1);
        File file = (File) raw.files.get(0)[2];
        // getRaw skips parsing: the result is null and the text carries the saved file's absolute
        // path.
        assertNull(raw.files.get(0)[0]);
        assertEquals(file.getAbsolutePath(), raw.files.get(0)[1]);
        assertEquals("{\"code\":7,\"msg\":\"ok\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failuresRetryOnlyServerErrors() throws Exception {
        Recorder err = new Recorder();
        // Two retries on a 500 mean three requests, each reported through onFailure, the last with
        // transfinite false.
        HttpClient.get(base + "500", null, BaseResp.class, 2, err);
        await(err, 3);
        assertEquals(3, hits.get("500").get());
        assertTrue(err.failures.get(2), err.failures.get(2).startsWith("false:"));

        Recorder limit = new Recorder();
        Recorder param = new Recorder();
        Recorder bad = new Recorder();
        HttpClient.post(base + "403", null, BaseResp.class, 2, limit);
        HttpClient.get(base + "400", null, BaseResp.class, 2, param);
        HttpClient.get(base + "bad", null, BaseResp.class, 2, bad);
        await(limit, 1);
        await(param, 1);
        await(bad, 1);
        // The extra wait gives any unwanted retry time to reach the server before hits and
        // failures are counted.
        TimeUnit.MILLISECONDS.sleep(700);
        // A 403 is reported as transfinite and a 400 as a parameter error, and an unparsable body
        // is reported as parse failed; none of them is retried.
        assertEquals("[true:TRANSFINITE_ERROR]", limit.failures.toString());
        assertEquals("[false:PARAM_ERROR]", param.failures.toString());
        assertTrue(bad.failures.get(0), bad.failures.get(0).startsWith("false:parse failed"));
        for (String path : new String[]{"403", "400", "bad"}) {
            assertEquals(path, 1, hits.get(path).get());
        }
    }
}
