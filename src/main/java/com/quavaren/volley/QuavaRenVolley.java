/*
 * Static Volley helpers: one byte-sized LRU bitmap cache per process, the key format that cache is
 * read with, and a started RequestQueue whose network layer is OkHttp. OkHttpStack turns each
 * Volley request into a synchronous OkHttp call, copying headers and body and applying the
 * request's own timeout. It then turns the OkHttp response back into Volley's HttpResponse, with
 * headers and an unread body stream.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/** Volley helpers: the process-wide bitmap cache, its keys, and request queues on OkHttp. */
public final class QuavaRenVolley {
    // Indexed by Volley's Request.Method; DEPRECATED_GET_OR_POST (-1) is sent as GET.
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /**
     * Created lazily by the synchronized getter, so concurrent first calls share one cache.
     */
    private static ImageLoader.ImageCache _imageCache;

    private QuavaRenVolley() {
    }

    /** One LRU bitmap cache for the process, sized to 1/8 of the maximum memory. */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (_imageCache == null) {
            // maxMemory/8 is capped at Integer.MAX_VALUE because LruCache takes an int. For
            // example, a 512 MiB heap gives a 64 MiB budget.
            _imageCache = new BitmapLruCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        }
        return _imageCache;
    }

    /** The key Volley's ImageLoader caches that request's bitmap under. */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }

    /** A started RequestQueue with a disk cache in the context's cache dir, whose network runs on OkHttp. */
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        // Cached responses go to a "volley" folder under the app cache dir. The queue is started
        // before it is returned, so added requests run right away.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new OkHttpStack(new OkHttpClient())));
        queue.start();
        return queue;
    }

    /**
     * Because sizeOf returns bytes, the limit passed in is a byte budget and not an entry count.
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapLruCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
        }
    }

    private static class OkHttpStack extends BaseHttpStack {
        private final OkHttpClient _client;

        OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            // Volley's per-request timeout is applied to connect, read and write separately.
            // newBuilder derives a client that shares the base client's connection pool.
            long timeoutMs = request.getTimeoutMs();
            OkHttpClient client = _client.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // Added after the request's own headers, and header() replaces a value with the same
            // name, so additional headers win.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // Math.max maps DEPRECATED_GET_OR_POST (-1) to index 0, which is GET.
            String method = METHODS[Math.max(request.getMethod(), 0)];
            byte[] body = request.getBody();
            // OkHttp rejects POST, PUT and PATCH without a body, so a missing body becomes an
            // empty one.
            if (body == null && (method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
                body = new byte[0];
            }
            builder.method(method, body == null ? null
                    : RequestBody.create(body, MediaType.parse(request.getBodyContentType())));

            okhttp3.Response response = client.newCall(builder.build()).execute();
            Headers headers = response.headers();
            List<Header> volleyHeaders = new ArrayList<>(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                volleyHeaders.add(new Header(headers.name(i), headers.value(i)));
            }
            ResponseBody responseBody = response.body();
            // OkHttp reports contentLength as -1 when the length is unknown. The body stream is
            // handed over unread for Volley to consume.
            return new HttpResponse(response.code(), volleyHeaders,
                    (int) responseBody.contentLength(), responseBody.byteStream());
        }
    }
}
