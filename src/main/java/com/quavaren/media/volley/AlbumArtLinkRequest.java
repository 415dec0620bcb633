/*
 * Runs a Volley GET against the search service for the song's artist and title, and hands the
 * first result's artwork link to the listener. A body with no results, or a first result with no
 * artwork field, gives "" rather than an error. Unreadable JSON becomes a ParseError, which Volley
 * passes to the error listener.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Asks the iTunes search service for a song's artwork and delivers the link, or "" when it finds
 * none.
 */
public class AlbumArtLinkRequest extends Request<String> {
    private static final String SEARCH_URL = "https://itunes.apple.com/search?term=%s&media=music&entity=song&limit=1";

    private final Song _song;
    private final Response.Listener<String> _listener;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The term is trimmed before encoding, so an empty artist name does not add a leading
        // space. For example, artist "" and title "News" search for "News".
        super(Method.GET, String.format(SEARCH_URL, Uri.encode((song.getArtistName() + " " + song.getTitle()).trim())),
                errorListener);
        _song = song;
        _listener = listener;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the Content-Type header and falls back to UTF-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONArray results = new JSONObject(json).optJSONArray("results");
            // optString also returns "" when the first result has no artworkUrl100.
            String link = results != null && results.length() > 0
                    ? results.getJSONObject(0).optString("artworkUrl100") : "";
            // Passes the response's cache headers so the queue's cache can serve a repeated
            // lookup.
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        _listener.onResponse(response);
    }
}
