/*
 * Fills the stream-info Bundle from system properties, starts MediaService for the URL through
 * ServiceHost, and logs every state and metadata change from the controller. Each "name:seconds"
 * control is pressed once its offset from the start has passed. The run then waits out the full
 * duration, stops the service, delivers pending starts and destroys the controller.
 */
package com.quavaren.example;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.media.service.AudioStreamInfo;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: plays a URL through MediaService as its host would, and prints each playback state
 * and metadata change. Run with
 * mvn -q test -Dtest=MediaServiceExample -Durl=URL [-Dname=NAME] [-Dseconds=10] [-Dcontrols=pause:3,play:5]
 * and, for a stream, -Dcapture=true -DalbumArt=true -DtuneGenie=URL -Dlookups=BASE_URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LookupApp.class)
public class MediaServiceExample {
    @Test
    public void run() {
        Bundle info = new Bundle();
        info.putString(AudioStreamInfo.KEY_NAME, System.getProperty("name", "Example Station"));
        // Boolean.getBoolean is true only when the named property equals "true", ignoring case, so
        // an absent -Dcapture means false.
        info.putBoolean(AudioStreamInfo.KEY_CAPTURE_METADATA, Boolean.getBoolean("capture"));
        info.putBoolean(AudioStreamInfo.KEY_LOAD_ALBUM_ART, Boolean.getBoolean("albumArt"));
        // Stays null unless -DtuneGenie is given.
        info.putString(AudioStreamInfo.KEY_TUNE_GENIE_URL, System.getProperty("tuneGenie"));
        ServiceHost host = new ServiceHost(ServiceHost.view(Uri.parse(System.getProperty("url")), info));
        host.mediaController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                System.out.println("state " + state.getState() + " " + state.getExtras());
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                System.out.println("metadata title=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                        + " artist=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                        + " art=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
            }
        });
        long start = System.currentTimeMillis();
        long seconds = Long.getLong("seconds", 10);
        // Splitting "" yields one empty entry, and entries without ':' are skipped. For example,
        // "pause:3,play:5" pauses 3 s and plays 5 s after start, since each offset is counted from
        // start and not from the previous control.
        for (String control : System.getProperty("controls", "").split(",")) {
            if (control.contains(":")) {
                long at = start + 1000 * Long.parseLong(control.substring(control.indexOf(':') + 1));
                ServiceHost.runUntil(() -> System.currentTimeMillis() >= at, 1000 * seconds);
                press(host.mediaController.getTransportControls(), control.substring(0, control.indexOf(':')));
            }
        }
        // Waits until the full -Dseconds (10 by default) have passed since start before shutting
        // down.
        ServiceHost.runUntil(() -> System.currentTimeMillis() >= start + 1000 * seconds, 1000 * seconds);
        MediaService.stop(host.service);
        host.deliverStarts();
        host.controller.destroy();
    }

    private static void press(MediaControllerCompat.TransportControls controls, String control) {
        System.out.println("press " + control);
        // Unknown names are printed and skipped instead of failing the run.
        switch (control) {
            case "play": controls.play(); break;
            case "pause": controls.pause(); break;
            case "stop": controls.stop(); break;
            case "next": controls.skipToNext(); break;
            case "previous": controls.skipToPrevious(); break;
            default: System.out.println("unknown control " + control);
        }
    }
}
