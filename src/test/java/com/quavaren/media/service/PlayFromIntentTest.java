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
        assertEquals(1000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertTrue(ServiceHost.runUntil(() -> host.state() != PlaybackStateCompat.STATE_PLAYING, 60000));
    }
}
