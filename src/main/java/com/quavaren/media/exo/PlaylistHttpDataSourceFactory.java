/*
 * Builds a playlist-aware data source for each request, each one wrapping a fresh source from the
 * inner factory and sharing one OkHttp client and user agent.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;

import okhttp3.OkHttpClient;

/** Makes {@link PlaylistHttpDataSource}s around the wrapped factory's data sources. */
public class PlaylistHttpDataSourceFactory implements HttpDataSource.Factory {
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final HttpDataSource.Factory _dataSourceFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent,
                                         HttpDataSource.Factory dataSourceFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _dataSourceFactory = dataSourceFactory;
    }

    @Override
    public PlaylistHttpDataSource createDataSource() {
        // The wrapped source keeps the inner factory's default request properties, because those
        // properties are set on that factory.
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, _dataSourceFactory.createDataSource());
    }

    /** Passed on to the wrapped factory. */
    @Override
    public PlaylistHttpDataSourceFactory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
        _dataSourceFactory.setDefaultRequestProperties(defaultRequestProperties);
        // Returns this factory, not the inner one, so chained calls keep producing playlist-aware
        // sources.
        return this;
    }
}
