/*
 * Posts JSON through ZenHTTP to a local HttpServer, once with each HTTPCall implementation. The
 * echo endpoint unzips gzip bodies and records the headers, the gzip flag and the body length,
 * then replies with that length. The fail endpoint answers 500 with no body. setUp starts ZenApp
 * first, and ZenApp's config switches gzip on.
 */
package com.velsavan.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velsavan.core.CoreTestSupport;
import com.velsavan.core.ZenApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class ZenHTTPTest {
    private HttpServer server;
    /**
     * Written from server threads and read by the test, so every add is synchronized.
     */
    private final List<String> requests = new ArrayList<>();
    private String base;

    @Before
    public void setUp() throws Exception {
        // sdk_config.json enables gzip
        CoreTestSupport.initZenApp(false);
        // Port 0 lets the system choose a free port, and base is built from it below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
            // The body length is counted after unzipping, so a compressed request reports its
            // original size.
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|" + exchange.getRequestHeaders().getFirst("platform")
                        + "|" + exchange.getRequestHeaders().getFirst("z-sdk") + "|" + exchange.getRequestHeaders().getFirst("z-accept-encoding")
                        + "|" + exchange.getRequestHeaders().getFirst("x-extra") + "|gzip=" + gzip + "|" + body.length());
            }
            byte[] reply = ("{\"got\":" + body.length() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/fail", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Tests switch the implementation, so the default OKHTTP is put back.
        ZenHTTP.INSTANCE.setHttp(new OKHTTP());
    }

    @Test
    public void jsonPostWithHeadersGzipAndFailureOnBothImplementations() throws Exception {
        // 2000 x characters plus 8 characters of JSON give 2008, large enough to be sent gzipped;
        // the 7-character body is not.
        String big = "{\"k\":\"" + "x".repeat(2000) + "\"}";
        for (HTTPCall http : new HTTPCall[]{new OKHTTP(), new PlainHTTP()}) {
            ZenHTTP.INSTANCE.setHttp(http);
            requests.clear();
            assertEquals("{\"got\":7}", ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(Map.of("x-extra", "1"), "{\"a\":1}", base + "/echo"));
            assertEquals("{\"got\":" + big.length() + "}", ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, big, base + "/echo"));
            String sdk = ZenApp.getSdkVersion();
            // Each record holds the content type, platform, SDK version, accepted encoding, the
            // extra header (null when the header map is null), the gzip flag and the body length.
            assertEquals(List.of("application/json; charset=utf-8|android|" + sdk + "|gzip|1|gzip=false|7",
                    "application/json; charset=utf-8|android|" + sdk + "|gzip|null|gzip=true|" + big.length()), requests);

            // A 500 answer makes the sync call return null and SimpleHTTP return -1 instead of
            // 500.
            assertNull(ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, "{}", base + "/fail"));
            assertEquals(-1, SimpleHTTP.postJsonToUrlWithResponseCode("{}", base + "/fail"));

            CountDownLatch done = new CountDownLatch(1);
            List<HTTPResult> results = new ArrayList<>();
            ZenHTTP.INSTANCE.postJsonToUrl("{}", base + "/fail", new HTTPCallback() {
                @Override
                public void onResult(HTTPResult result) {
                    results.add(result);
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(1, results.size());
            // The async callback runs once with response code -1 and an error set.
            assertEquals(-1, results.get(0).getRespCode());
            assertFalse(results.get(0).getError() == null);
        }
    }
}
