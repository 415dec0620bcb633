package com.quavaren.media.interceptors;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps requests that carry a Range header out of the HTTP cache: no cached response answers them
 * and their responses are not stored.
 */
public class NoCacheRangeRequestsInterceptor implements Interceptor {
    private static final CacheControl NO_CACHE_NO_STORE = new CacheControl.Builder().noCache().noStore().build();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Range") != null) {
            request = request.newBuilder().cacheControl(NO_CACHE_NO_STORE).build();
        }
        return chain.proceed(request);
    }
}
