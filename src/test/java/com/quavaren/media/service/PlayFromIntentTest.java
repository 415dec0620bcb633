/*
 * Plays real media through MediaService started by an ACTION_VIEW intent: a one-second WAV file,
 * checking the session's title and duration, and an HLS playlist served by a mock server.
 */
package com.quavaren.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlayFromIntentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsAWavFileToItsEndWithTheNameFromTheBundle() throws Exception {
        File wav = ServiceHost.writeWav(folder.newFile("tone.wav"), 1);
        Bundle info = new Bundle();
        info.putString(AudioStreamInfo.KEY_NAME, "Morning Show");
        ServiceHost host = new ServiceHost(ServiceHost.view(Uri.fromFile(wav), info));

        assertTrue(ServiceHost.runUntil(() -> host.state() == PlaybackStateCompat.STATE_PLAYING, 30000));
        MediaMetadataCompat metadata = host.mediaController.getMetadata();
        assertEquals("Morning Show", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // 8000 samples at 8 kHz give exactly 1000 ms.
        assertEquals(1000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The one-second file ends, so within the minute the state must leave STATE_PLAYING.
        assertTrue(ServiceHost.runUntil(() -> host.state() != PlaybackStateCompat.STATE_PLAYING, 60000));
    }

    @Test
    public void anM3u8UrlPlaysAsHls() throws Exception {
        MockWebServer server = new MockWebServer();
        // Only the playlist gets a queued response; the test needs just the request for the
        // segment.
        server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\nseg.ts\n#EXT-X-ENDLIST\n"));
        new ServiceHost(ServiceHost.view(Uri.parse(server.url("/live/index.m3u8").toString()), null));

        // Only HLS reads the playlist and asks for the segment it names.
        assertTrue(ServiceHost.runUntil(() -> server.getRequestCount() >= 2, 30000));
        server.takeRequest();
        // The segment name is resolved against the playlist's URL, giving /live/seg.ts.
        assertEquals("/live/seg.ts", server.takeRequest().getPath());
        server.shutdown();
    }
}
