// Stand-in for ExoPlayer's OkHttp extension, which the registry does not serve: an HttpDataSource
// over OkHttp with just what this project uses, written from its callers.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/** An HttpDataSource that makes its GET requests with an OkHttp Call.Factory. */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        private final Call.Factory _callFactory;
        private final Map<String, String> _defaultRequestProperties = new HashMap<>();
        private String _userAgent;

        public Factory(Call.Factory callFactory) {
            _callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            _userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            _defaultRequestProperties.clear();
            _defaultRequestProperties.putAll(defaultRequestProperties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(_callFactory, _userAgent, new HashMap<>(_defaultRequestProperties));
        }
    }

    private final Call.Factory _callFactory;
    private final String _userAgent;
    private final Map<String, String> _defaultRequestProperties;
    private final Map<String, String> _requestProperties = new HashMap<>();
    private DataSpec _dataSpec;
    private Response _response;
    private BufferedSource _source;
    private long _bytesRemaining;
    private boolean _opened;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent, Map<String, String> defaultRequestProperties) {
        super(true);
        _callFactory = callFactory;
        _userAgent = userAgent;
        _defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        transferInitializing(dataSpec);
        // Always a GET: dataSpec.httpMethod and httpBody are ignored here, whereas ExoPlayer's
        // OkHttpDataSource sends the method and body the DataSpec asks for.
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        Map<String, String> headers = new HashMap<>(_defaultRequestProperties);
        headers.putAll(_requestProperties);
        headers.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (_userAgent != null) {
            builder.header("User-Agent", _userAgent);
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            long end = dataSpec.position + dataSpec.length - 1;
            builder.header("Range", "bytes=" + dataSpec.position + "-" + (dataSpec.length != C.LENGTH_UNSET ? end : ""));
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.header("Accept-Encoding", "identity");
        }
        try {
            _response = _callFactory.newCall(builder.build()).execute();
            _source = _response.body().source();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int code = _response.code();
        if (!_response.isSuccessful()) {
            // The exception carries an empty response body in this stub; ExoPlayer's
            // OkHttpDataSource first reads the error response body into it.
            InvalidResponseCodeException e = new InvalidResponseCodeException(code, _response.message(), null,
                    _response.headers().toMultimap(), dataSpec, Util.EMPTY_BYTE_ARRAY);
            closeResponse();
            throw e;
        }

        // A server that ignores the Range header sends the whole body; skip to the position.
        long skip = code == 200 ? dataSpec.position : 0;
        long contentLength = _response.body().contentLength();
        try {
            _source.skip(skip);
        } catch (IOException e) {
            closeResponse();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        _bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength != -1 ? contentLength - skip : C.LENGTH_UNSET;
        _opened = true;
        transferStarted(dataSpec);
        return _bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (_bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = _source.read(buffer, offset,
                    _bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, _bytesRemaining));
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (_bytesRemaining != C.LENGTH_UNSET) {
            _bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public void close() {
        if (_opened) {
            _opened = false;
            transferEnded();
        }
        closeResponse();
    }

    private void closeResponse() {
        if (_response != null) {
            _response.close();
            _response = null;
            _source = null;
        }
    }

    @Override
    public Uri getUri() {
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return _response == null ? -1 : _response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _response == null ? Collections.emptyMap() : _response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _requestProperties.put(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
    }
}
