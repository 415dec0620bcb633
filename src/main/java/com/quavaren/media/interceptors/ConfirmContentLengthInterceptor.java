package com.quavaren.media.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A network interceptor that fails the read with an IOException when a body's length differs from
 * its Content-Length: at the end of the body when fewer bytes arrived, as soon as more did.
 */
public class ConfirmContentLengthInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        final long expected = body != null ? body.contentLength() : -1;
        if (expected == -1 || "HEAD".equals(response.request().method())
                || response.code() == 204 || response.code() == 304) {
            return response;
        }
        ForwardingSource source = new ForwardingSource(body.source()) {
            private long _received;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read == -1 ? _received < expected : (_received += read) > expected) {
                    throw new IOException("Content-Length is " + expected + " but "
                            + (read == -1 ? "only " : "at least ") + _received + " bytes arrived");
                }
                return read;
            }
        };
        return response.newBuilder()
                .body(ResponseBody.create(Okio.buffer(source), body.contentType(), expected)).build();
    }
}
