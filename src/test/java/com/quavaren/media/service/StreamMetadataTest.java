/*
 * Runs the media service under Robolectric against two local ICY streams, reached through a .pls
 * and an .m3u playlist on a MockWebServer that also answers the song lookups. Each time a stream
 * title arrives, the test checks the title, artist and artwork URI the media session shows. Each
 * stream sends its first title at once and each later one only after the test releases a permit on
 * _next, so songs change in a fixed order. The lookups differ per song: TuneGenie artwork only,
 * search artwork, or a 500. An ad break and a blank title fall back to the station name,
 * "ExoMediaService" and the default image.
 */
package com.quavaren.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import com.quavaren.example.LookupApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = LookupApp.class)
public class StreamMetadataTest {
    /**
     * Starts with no permits and is shared by both stream contexts, so each release lets the
     * waiting stream send its next title; a release made before a stream waits is kept for it.
     */
    private final Semaphore _next = new Semaphore(0);

    // A WAV stream with an ICY title after each 6 s of audio, the later ones sent on _next
    private void stream(HttpServer h, String path, String... titles) {
        h.createContext(path, x -> {
            byte[] wav = ServiceHost.wav(6 * titles.length);
            x.getResponseHeaders().set("icy-metaint", "96000");
            x.sendResponseHeaders(200, 0);
            OutputStream o = x.getResponseBody();
            for (int i = 0; i < titles.length; i++) {
                // Acquiring zero permits returns at once, so title 0 goes out unprompted and every
                // later title waits for one release.
                _next.acquireUninterruptibly(i > 0 ? 1 : 0);
                o.write(wav, i * 96000, 96000);
                // Metadata length byte: 4 × 16 = 64 bytes follow, matching the %-64s padding, so
                // each StreamTitle text must fit in 64 characters.
                o.write(4);
                o.write(String.format("%-64s", "StreamTitle='" + titles[i] + "';").getBytes());
                o.flush();
            }
            x.close();
        });
    }

    private static MockResponse json(String s) {
        return new MockResponse().setBody(s);
    }

    // Plays on until the session shows "title|artist|art"
    private static void await(ServiceHost h, String now) {
        assertTrue(now, ServiceHost.runUntil(() -> {
            MediaMetadataCompat m = h.mediaController.getMetadata();
            return now.equals(m.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + "|" + m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                    + "|" + m.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        }, 30000));
    }

    @Test
    public void playlistStreamTitlesBecomeTheSong() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // URLs.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stream(h, "/a", "Velvet Harbor - Midnight Ferry", "BREAK - Ad");
        stream(h, "/b", "Nova Tamsin - Quiet Satellite", "Dusty Ravel - Seven Small Rooms", " - ");
        h.start();
        String at = "http://127.0.0.1:" + h.getAddress().getPort();
        MockWebServer s = new MockWebServer();
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                // Paths naming an artist are music-search queries; any unmatched path, such as the
                // Dusty Ravel lookup, gets a 500.
                return p.equals("/a.pls") ? json("[playlist]\nFile1=" + at + "/a\n")
                        : p.equals("/b.m3u") ? json("#EXTM3U\n" + at + "/b\n")
                        : p.contains("Velvet") ? json("{results:[]}")
                        : p.contains("Nova") ? json("{results:[{artworkUrl100:'http://art/n'}]}")
                        : p.startsWith("/tg?") ? json("{meta:{base_url:'http://tg'},response:[{artist:'Velvet Harbor',"
                                + "song:'Midnight Ferry',songlink:'/v/m/',sslg:m,aslg:v}]}")
                        : p.equals("/v1/music/track/?x=1&sslg=m&aslg=v") ? json("{response:{artwork:'http://art/tg'}}")
                        : json("down").setResponseCode(500);
            }
        });
        LookupApp.base = "http://" + s.getHostName() + ":" + s.getPort();
        Bundle info = new Bundle();
        info.putString(AudioStreamInfo.KEY_NAME, "Radio");
        info.putString(AudioStreamInfo.KEY_DEFAULT_IMAGE_URL, "http://art/d");
        info.putBoolean(AudioStreamInfo.KEY_CAPTURE_METADATA, true);
        info.putBoolean(AudioStreamInfo.KEY_LOAD_ALBUM_ART, true);
        Bundle tuneGenie = new Bundle(info);
        tuneGenie.putString(AudioStreamInfo.KEY_TUNE_GENIE_URL, s.url("/tg?x=1").toString());
        ServiceHost host = new ServiceHost(ServiceHost.view(Uri.parse(s.url("/a.pls").toString()), tuneGenie));

        // No music-search artwork: TuneGenie's
        await(host, "Midnight Ferry|Velvet Harbor|http://art/tg");
        assertEquals("http://tg/mx/v/m/", SongManager.getInstance(host.service).getSongs().get(0).getInfoLink());
        _next.release();
        await(host, "Radio|ExoMediaService|http://art/d");
        // Restarts the service with start id 2 and the bundle without a TuneGenie URL, so the
        // artwork for stream /b can only come from the search answers.
        host.controller.withIntent(ServiceHost.view(Uri.parse(s.url("/b.m3u").toString()), info)).startCommand(0, 2);
        await(host, "Quiet Satellite|Nova Tamsin|http://art/n");
        // A failed lookup gives the default image
        _next.release();
        await(host, "Seven Small Rooms|Dusty Ravel|http://art/d");
        _next.release();
        // The blank " - " title falls back to the same defaults as the ad break.
        await(host, "Radio|ExoMediaService|http://art/d");
        h.stop(0);
        s.shutdown();
    }
}
