/*
 * Covers how Song.createFromMetadata splits stream metadata into artist and title. It also covers
 * how PlaylistHttpDataSource spots M3U and PLS by extension, fetches the playlist and opens its
 * first entry resolved against the playlist's URL. Failing cases are a bad status and a playlist
 * with no entries. The mock server answers in enqueue order, so each open consumes the responses
 * queued for it.
 */
package com.quavaren.media.exo;

import static com.quavaren.media.exo.PlaylistHttpDataSource.inferIsPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.quavaren.media.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final MockWebServer s = new MockWebServer();

    /**
     * Returns "artist/title" for compact comparison.
     */
    private static String song(String metadata, String delimiter, boolean artistFirst) {
        Song song = Song.createFromMetadata(metadata, "1", "R", delimiter, artistFirst);
        return song.getArtistName() + "/" + song.getTitle();
    }

    @Test
    public void metadataSplitsOnTheFirstDelimiterInTheStationsOrder() {
        // With artistFirst false, the part before the delimiter is the title.
        assertEquals("Artist/Title", song("Title | Artist", " | ", false));
        // A null delimiter still splits on the first " - " only, so "Title - Live" stays whole.
        assertEquals("Artist/Title - Live", song("Artist - Title - Live", null, true));
        // No delimiter in the text gives an empty artist and the whole string as title.
        assertEquals("/News", song("News", " - ", true));
    }

    private DataSpec at(String path) {
        return new DataSpec(Uri.parse(s.url(path).toString()));
    }

    @Test
    public void m3uAndPlsPlaylistsOpenTheirFirstEntryOrFail() throws Exception {
        // Only a ".m3u" or ".pls" suffix counts, in any case. "m3u8", a bare "pls" and null do
        // not.
        assertTrue(inferIsPlaylist("a.M3U") && inferIsPlaylist("a.pls"));
        assertFalse(inferIsPlaylist("a.m3u8") || inferIsPlaylist("pls") || inferIsPlaylist(null));
        // Comments, blank lines and CRLF are skipped. The relative entry "live/a" resolves against
        // /x/ to /x/live/a, and "b" is never used.
        s.enqueue(new MockResponse().setBody("#EXTM3U\n\n#EXTINF:-1,X\r\nlive/a\r\nb\n"));
        s.enqueue(new MockResponse());
        // "file1 = /b" matches despite case and spaces and wins over the Title line.
        s.enqueue(new MockResponse().setBody("[playlist]\nTitle1=X\nfile1 = /b\nFile2=/c\n"));
        s.enqueue(new MockResponse());
        s.enqueue(new MockResponse().setResponseCode(404));
        s.enqueue(new MockResponse().setBody("[playlist]\n"));
        OkHttpClient c = new OkHttpClient();
        PlaylistHttpDataSource d = new PlaylistHttpDataSource(c, "UA", new OkHttpDataSource.Factory(c).createDataSource());
        d.open(at("/x/l.m3u"));
        d.open(at("/p.pls"));
        assertEquals("UA", s.takeRequest().getHeader("User-Agent"));
        assertEquals("/x/live/a", s.takeRequest().getPath());
        // Skips the request for /p.pls itself.
        s.takeRequest();
        assertEquals("/b", s.takeRequest().getPath());
        // The 404 on the playlist surfaces as InvalidResponseCodeException. The PLS with no
        // entries fails with the base HttpDataSourceException.
        assertThrows(HttpDataSource.InvalidResponseCodeException.class, () -> d.open(at("/l.m3u")));
        assertThrows(HttpDataSource.HttpDataSourceException.class, () -> d.open(at("/p.pls")));
        s.shutdown();
    }
}
