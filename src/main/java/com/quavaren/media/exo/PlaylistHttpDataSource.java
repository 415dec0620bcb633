/*
 * Lets the player open a .m3u or .pls playlist URL as if it were the stream itself. For a
 * playlist, open fetches the file with the OkHttp client and takes its first entry. It then opens
 * that URI through the wrapped data source with the original request's other settings. Every other
 * overridden method hands straight to the wrapped source, so after open the URI, headers and
 * response code are those of the stream, not of the playlist.
 */
package com.quavaren.media.exo;

import android.net.Uri;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An HttpDataSource for .m3u and .pls playlists: it fetches the playlist, and opens the stream
 * that the playlist names through the wrapped HttpDataSource. Other URLs pass straight through.
 */
public class PlaylistHttpDataSource implements HttpDataSource {
    /**
     * Matches a .pls entry line such as "File1 = stream.mp3", ignoring case, and captures
     * "stream.mp3".
     */
    private static final Pattern PLS_FILE = Pattern.compile("(?i)^File\\d+\\s*=\\s*(.+)$");

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final HttpDataSource _dataSource;

    public PlaylistHttpDataSource(OkHttpClient okHttpClient, String userAgent, HttpDataSource dataSource) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _dataSource = dataSource;
    }

    /** True for a .m3u or .pls name. HLS (.m3u8) is not a playlist here. */
    public static boolean inferIsPlaylist(String lastPathSegment) {
        // A URI with no path segments gives null here, which never counts as a playlist.
        if (lastPathSegment == null) {
            return false;
        }
        // Locale.US keeps the lowercase mapping the same whatever the device language is.
        String name = lastPathSegment.toLowerCase(Locale.US);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        if (inferIsPlaylist(dataSpec.uri.getLastPathSegment())) {
            // Same headers, position and length; only the URI changes.
            dataSpec = dataSpec.buildUpon().setUri(fetchStreamUri(dataSpec)).build();
        }
        return _dataSource.open(dataSpec);
    }

    // Fetches the playlist and returns its first entry, resolved against the playlist's URL.
    private Uri fetchStreamUri(DataSpec dataSpec) throws HttpDataSourceException {
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        if (_userAgent != null) {
            builder.header("User-Agent", _userAgent);
        }
        // The segment is non-null here, since open only calls this after inferIsPlaylist has
        // accepted it.
        boolean pls = dataSpec.uri.getLastPathSegment().toLowerCase(Locale.US).endsWith(".pls");
        String entry = null;
        HttpUrl base;
        // A synchronous call on the caller's thread. Try-with-resources closes the response
        // however the block ends.
        try (Response response = _okHttpClient.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx reply becomes ExoPlayer's InvalidResponseCodeException, carrying the
                // reply's code, message and headers.
                throw new InvalidResponseCodeException(response.code(), response.message(), null,
                        response.headers().toMultimap(), dataSpec, Util.EMPTY_BYTE_ARRAY);
            }
            // Taken after any redirects, so relative entries resolve against the URL the playlist
            // was actually served from.
            base = response.request().url();
            // The split accepts CRLF, LF and lone CR line endings. For .pls only FileN lines
            // count. For .m3u the first line that is neither blank nor a # comment wins.
            for (String line : response.body().string().split("\r?\n|\r")) {
                line = line.trim();
                if (pls) {
                    Matcher matcher = PLS_FILE.matcher(line);
                    if (matcher.matches()) {
                        entry = matcher.group(1).trim();
                        break;
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    entry = line;
                    break;
                }
            }
        } catch (HttpDataSourceException e) {
            // Rethrown as is, so the IOException clause below does not wrap it a second time.
            throw e;
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        // resolve returns null for an entry it cannot turn into an http or https URL, and that
        // case fails the same way as an empty playlist.
        HttpUrl stream = entry != null ? base.resolve(entry) : null;
        if (stream == null) {
            throw new HttpDataSourceException("Playlist names no playable stream: " + dataSpec.uri
                    + (entry != null ? " (" + entry + ")" : ""), dataSpec,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, HttpDataSourceException.TYPE_OPEN);
        }
        return Uri.parse(stream.toString());
    }

    /** The stream's URI while it is open. */
    @Override
    public Uri getUri() {
        return _dataSource.getUri();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        return _dataSource.read(buffer, offset, length);
    }

    @Override
    public void close() throws HttpDataSourceException {
        _dataSource.close();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _dataSource.getResponseHeaders();
    }

    @Override
    public int getResponseCode() {
        return _dataSource.getResponseCode();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _dataSource.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _dataSource.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _dataSource.clearAllRequestProperties();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        _dataSource.addTransferListener(transferListener);
    }
}
