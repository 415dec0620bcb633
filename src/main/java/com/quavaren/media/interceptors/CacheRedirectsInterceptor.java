/*
 * Short-cuts known redirects in OkHttp. The first request to a URL follows redirects normally, and
 * the final URL is stored with an expiry time. Until that time, requests for the same URL go
 * straight to the stored target. The map is concurrent because calls can run on several threads.
 */
package com.quavaren.media.interceptors;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Remembers where a request was redirected, and for a while sends later requests for the same URL
 * straight to where it ended up.
 */
public class CacheRedirectsInterceptor implements Interceptor {
    private final long _durationNanos;
    private final Map<HttpUrl, Redirect> _redirects = new ConcurrentHashMap<>();

    /** @param durationMillis how long a redirect is remembered, in milliseconds */
    public CacheRedirectsInterceptor(Long durationMillis) {
        // Kept in nanoseconds so it can be compared directly with System.nanoTime.
        _durationNanos = TimeUnit.MILLISECONDS.toNanos(durationMillis);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        long now = System.nanoTime();
        Redirect redirect = _redirects.get(url);
        // Subtracting before comparing keeps the expiry check correct even if nanoTime wraps
        // around.
        if (redirect != null && now - redirect.expiresAt >= 0) {
            // The two-argument remove drops only this expired entry, not a newer one that another
            // thread has just stored.
            _redirects.remove(url, redirect);
            redirect = null;
        }
        if (redirect != null) {
            return chain.proceed(request.newBuilder().url(redirect.target).build());
        }
        Response response = chain.proceed(request);
        HttpUrl target = response.request().url();
        // Only responses that went through a redirect which changed the URL are stored.
        if (response.priorResponse() != null && !target.equals(url)) {
            _redirects.put(url, new Redirect(target, now + _durationNanos));
        }
        return response;
    }

    private static class Redirect {
        final HttpUrl target;
        final long expiresAt;

        Redirect(HttpUrl target, long expiresAt) {
            this.target = target;
            this.expiresAt = expiresAt;
        }
    }
}
