/*
 * Drives MediaService through its start paths, notification broadcasts, unbinding and task
 * removal, and checks the posted notification, foreground flag, wake lock and playback extras
 * after each step. Tests either build a host with no intent and start it through safeStart, or
 * build one already playing a long WAV written once for the class. Intents sent with startService
 * wait in the shadow application until deliverStarts hands them to the service. The readers idle
 * the main looper first, so posted notification updates have run.
 */
package com.quavaren.media.service;

import static android.os.Looper.getMainLooper;
import static androidx.core.app.NotificationCompat.getContentTitle;
import static com.quavaren.media.service.AudioStreamInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.*;
import android.os.Bundle;
import android.support.v4.media.session.*;
import android.widget.ImageView;

import com.quavaren.exomediaservice.R;
import com.quavaren.volley.QuavaRenVolley;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.*;
import okio.Buffer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1, 9 and 12: start and stop, the notification, the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Six hundred seconds, so the tone does not end during a test and state changes come only from
     * the controls used.
     */
    static File wav;
    ServiceHost h;
    MediaService s;
    ContextWrapper bg;
    /**
     * When set, bg refuses foreground starts too, leaving safeStart no way to start the service.
     */
    boolean both;
    Exception logged;

    @BeforeClass
    public static void write() throws IOException {
        wav = ServiceHost.writeWav(File.createTempFile("tone", ".wav"), 600);
        wav.deleteOnExit();
    }

    // bg: a context whose starts are refused, as in background
    void host() {
        s = (h = new ServiceHost(null)).service;
        bg = new ContextWrapper(s) {
            @Override
            public ComponentName startService(Intent i) { throw new IllegalStateException(); }
            @Override
            public ComponentName startForegroundService(Intent i) {
                if (both) throw new IllegalStateException();
                return super.startForegroundService(i);
            }
        };
    }

    void start(Intent i) {
        // A null intent is a bare start through the refusing context; any other intent is started
        // through the service itself.
        if (i == null) MediaService.safeStart(bg);
        else MediaService.safeStart(s, i.setClass(s, MediaService.class));
        h.deliverStarts();
        idle();
    }

    Intent view(int type) {
        Bundle b = new Bundle();
        b.putString(KEY_NAME, "Show");
        b.putString(KEY_SUBTITLE, "Sub");
        b.putInt(KEY_TYPE, type);
        return ServiceHost.view(Uri.fromFile(wav), b);
    }

    void play() {
        s = (h = new ServiceHost(view(1))).service;
        assertTrue(until(this::on));
    }

    /**
     * 3 is STATE_PLAYING and 6 is STATE_BUFFERING; either counts as playing here.
     */
    boolean on() { return h.state() == 3 || h.state() == 6; }
    static boolean until(BooleanSupplier c) { return ServiceHost.runUntil(c, 10000); }
    void state(int t) { assertTrue(until(() -> h.state() == t)); }
    static void idle() { shadowOf(getMainLooper()).idle(); }
    /**
     * The service posts its notification with id 2; null means none is showing.
     */
    Notification n() { return shadowOf(s.getSystemService(NotificationManager.class)).getNotification(2); }
    String btn() { idle(); return n().actions[0].title.toString(); }
    boolean fg() { return !shadowOf(s).isForegroundStopped(); }
    int icon() { idle(); return n().getLargeIcon().getBitmap().getWidth(); }
    Bundle x() { return h.mediaController.getPlaybackState().getExtras(); }

    void send(String a) {
        // Limited to the app's package, so the service's own receivers get the broadcast.
        s.sendBroadcast(new Intent("com.quavaren.media.service.NOTIFICATION_" + a).setPackage(s.getPackageName()));
        idle();
    }

    @Test
    public void startAndStop() {
        host();
        // startService is refused, yet the service must come up in the foreground with a bare
        // ExoMediaService notification and no buttons.
        start(null);
        Notification p = shadowOf(s).getLastForegroundNotification();
        assertTrue("ExoMediaService".equals(getContentTitle(p)) && p.actions == null && fg());
        // Metadata and a state without pause: a forced start shows them, with Stop
        s.onNewMetadata("T", "S", null);
        ((MediaSessionCompat) ReflectionHelpers.getField(s, "_mediaSession")).setPlaybackState(
                new PlaybackStateCompat.Builder().setState(3, 0, 1).setActions(1).build());
        start(null);
        assertTrue(btn().equals("Stop") && getContentTitle(n()).equals("T"));
        both = true;
        // With both start calls refused, the failure goes to the callback.
        MediaService.safeStart(bg, e -> logged = e);
        assertNotNull(logged);
        start(view(1));
        assertTrue(until(this::on));
        // The stop takes effect once deliverStarts runs it, leaving STATE_STOPPED with a Play
        // button and no foreground.
        MediaService.stop(s);
        h.deliverStarts();
        state(1);
        assertTrue(btn().equals("Play") && !fg());
    }

    @Test
    public void notificationFollowsPlayback() {
        play();
        assertEquals("Show Sub", getContentTitle(n()) + " " + n().extras.get(Notification.EXTRA_TEXT));
        // The width of the large icon shown before any artwork is set.
        assertEquals(48, icon());
        assertTrue(btn().equals("Pause") && fg());
        // Pausing gives STATE_PAUSED, swaps the button to Play and leaves the foreground.
        send("PAUSE");
        state(2);
        assertTrue(btn().equals("Play") && !fg());
        h.controller.destroy();
        // Destroying the service must release its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void broadcastsDriveThePlayer() {
        host();
        start(null);
        start(view(1));
        QueueItem i = new QueueItem("m", "T", "file://" + wav, null, null);
        Bundle b = new Bundle();
        // Three copies of one item, so NEXT and PREVIOUS can move from position 0 to 1 and back.
        b.putParcelableArrayList("queue", new ArrayList<>(Arrays.asList(i, i, i)));
        h.mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", b, null);
        send("NEXT");
        assertTrue(until(() -> x().getInt("queuePosition") == 1 && on()));
        send("PREVIOUS");
        assertTrue(until(() -> x().getInt("queuePosition") == 0 && on()));
        // STOP from the notification ends in state 2, STATE_PAUSED, not STATE_STOPPED.
        send("STOP");
        state(2);
        send("PLAY");
        assertTrue(until(this::on));
        // After a start with KEY_TYPE 0, CLOSE stops playback and removes the notification.
        start(view(0));
        send("CLOSE");
        assertTrue(until(() -> h.state() == 1) && n() == null);
    }

    @Test
    public void unbindAndTaskRemoval() {
        play();
        h.controller.unbind();
        // While playing, unbinding keeps the notification and the foreground.
        assertTrue(n() != null && fg());
        send("PAUSE");
        state(2);
        h.controller.unbind();
        // Once paused, unbinding removes both.
        assertTrue(n() == null && !fg());
        s.onTaskRemoved(null);
        // Removing the task makes the service stop itself and release its wake lock.
        assertTrue(until(() -> shadowOf(s).isStoppedBySelf()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        h.controller.destroy();
    }

    @Test
    public void artwork() throws IOException {
        play();
        s.onNewMetadata("T", "S", "android.resource://x/" + R.drawable.ic_mediaservice_action_stop);
        assertEquals(24, icon());
        String u = "http://c/a";
        // Stored under the key the service looks up, so this URL is served from the cache, 5
        // pixels wide, with no request.
        QuavaRenVolley.getSharedImageCache().putBitmap(QuavaRenVolley.getCacheKey(u, 0, 0, ImageView.ScaleType.CENTER_INSIDE),
                Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        s.onNewMetadata("T", "S", u);
        assertEquals(5, icon());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, 1), "png", o);
        MockResponse r = new MockResponse().setBody(new Buffer().write(o.toByteArray()));
        MockWebServer w = new MockWebServer();
        QueueDispatcher d = new QueueDispatcher();
        // Fail-fast makes the server answer every request, whatever the path, with the 4-by-4 PNG.
        d.setFailFast(r);
        w.setDispatcher(d);
        s.onNewMetadata("T", "S", w.url("/a").toString());
        assertTrue(until(() -> icon() == 4));
        // A load the metadata has moved on from is not applied
        s.onNewMetadata("T", "S", w.url("/b").toString());
        s.onNewMetadata("T", "S", u);
        // runUntil returning false means the icon stayed 5 for three seconds, so the late /b image
        // was dropped.
        assertFalse(ServiceHost.runUntil(() -> icon() != 5, 3000));
        w.shutdown();
    }

    @Test
    public void connectivityBroadcastRefreshesTheSnapshot() throws IOException {
        host();
        ConnectivityManager cm = s.getSystemService(ConnectivityManager.class);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Sent while no network is active; the network is restored before the error, so the error
        // can only show what the broadcast saw.
        s.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(cm).setActiveNetworkInfo(ni);
        // A player error reports the broadcast's snapshot
        start(ServiceHost.view(Uri.parse("file:///none"), null));
        assertTrue(until(() -> x().containsKey("error")));
        assertTrue(x().getParcelable("error").toString().contains("activeNetwork=false"));
    }
}
