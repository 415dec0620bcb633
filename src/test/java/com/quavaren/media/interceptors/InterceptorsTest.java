/*
 * Runs three OkHttp interceptors against a mock server. One reuses a redirect's target for a given
 * number of milliseconds. One keeps Range requests away from the HTTP cache. One fails any read
 * whose body length differs from the declared length.
 */
package com.quavaren.media.interceptors;

import static org.junit.Assert.*;
import java.io.IOException;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class InterceptorsTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    @Rule public MockWebServer web = new MockWebServer();

    /**
     * Reads the body as a string and closes the response through try-with-resources.
     */
    String get(OkHttpClient c, String range) throws IOException {
        Request.Builder b = new Request.Builder().url(web.url("/a"));
        if (range != null) b.header("Range", range);
        try (Response r = c.newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    @Test
    public void redirectRememberedForTheTimeGiven() throws Exception {
        // With 60000 ms, the second get goes straight to /b. With 50 ms, a fresh interceptor
        // learns the redirect, and after the 100 ms sleep it has expired, giving /a/b/b/a/b/a/b.
        MockResponse moved = new MockResponse().setResponseCode(302).setHeader("Location", "/b"), ok = new MockResponse();
        for (MockResponse m : new MockResponse[]{moved, ok, ok, moved, ok, moved, ok}) web.enqueue(m);
        String paths = "";
        for (long ms : new long[]{60000, 50}) {
            OkHttpClient c = new OkHttpClient.Builder().addInterceptor(new CacheRedirectsInterceptor(ms)).build();
            get(c, null);
            Thread.sleep(100);
            get(c, null);
        }
        for (int i = 0; i < 7; i++) paths += web.takeRequest().getPath();
        assertEquals("/a/b/b/a/b/a/b", paths);
    }

    @Test
    public void rangeRequestsSkipTheCache() throws Exception {
        // Every response is cacheable, yet "123" shows all three gets reached the server. The
        // ranged ones skip the cache, and the plain one found nothing cached from the ranged first
        // call.
        for (String s : new String[]{"1", "2", "3"}) web.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=600").setBody(s));
        OkHttpClient c = new OkHttpClient.Builder().cache(new Cache(dir.getRoot(), 1 << 20))
                .addInterceptor(new NoCacheRangeRequestsInterceptor()).build();
        assertEquals("123", get(c, "bytes=0-") + get(c, null) + get(c, "bytes=0-"));
    }

    @Test
    public void bodyOfAnotherLengthFailsTheRead() {
        // The body "12345" is 5 bytes, so both a shorter (3) and a longer (8) declared length
        // fail. The inner interceptor makes the response without a network, and the outer one
        // checks it.
        for (long n : new long[]{3, 8}) {
            OkHttpClient c = new OkHttpClient.Builder().addInterceptor(new ConfirmContentLengthInterceptor())
                    .addInterceptor(ch -> new Response.Builder().request(ch.request()).protocol(Protocol.HTTP_1_1)
                            .code(200).message("").body(ResponseBody.create(new Buffer().writeUtf8("12345"), null, n)).build())
                    .build();
            assertThrows(IOException.class, () -> get(c, null));
        }
    }
}
