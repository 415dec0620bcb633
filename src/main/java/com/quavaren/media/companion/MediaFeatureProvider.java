package com.quavaren.media.companion;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * Implemented by an app's Application to hand the media service what the app provides. Each
 * method may return null (false) to keep the service's own default.
 */
public interface MediaFeatureProvider {
    /** The client the service extends for playback and lookups; its cookie jar is kept. */
    @Nullable
    OkHttpClient provideOkHttpClient();

    /** How long, in milliseconds, an HTTP redirect is remembered; null remembers none. */
    @Nullable
    Long cacheHttpRedirects();

    /** True keeps requests that carry a Range header out of the HTTP cache. */
    boolean preventCachingOfHttpRangeRequests();

    @Nullable
    String provideUserAgent();

    @Nullable
    MediaLogger provideMediaLogger();

    @Nullable
    Picasso providePicasso();

    /** Receives the exceptions that the service handles instead of crashing. */
    interface MediaLogger {
        void onHandledException(Exception exception);
    }
}
