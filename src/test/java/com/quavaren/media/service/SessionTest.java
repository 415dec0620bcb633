/*
 * Exercises MediaService only through a MediaControllerCompat on its session: transport controls,
 * custom commands, the queue, a session delegate, and the playback states and error messages it
 * publishes. Every published state is appended to a list, and on() runs an action and then scans
 * that list from a cursor for a matching state. Each check therefore sees only states published
 * after its action, or after the previous match when chained with no action. Commands go out as
 * COMMAND_ names carrying one serialized extra.
 */
package com.quavaren.media.service;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.support.v4.media.session.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.Predicate;

import okhttp3.mockwebserver.*;
import okio.Buffer;

/** Jobs 3, 4, 5 and 8, run by a client's controller on the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MockWebServer web = new MockWebServer();
    private final List<PlaybackStateCompat> seen = new ArrayList<>();
    private ServiceHost h;
    private MediaControllerCompat.TransportControls c;
    /**
     * Index of the next state to test; it only moves forward, except when an action resets it.
     */
    private int from;

    private void start(Uri u) {
        h = new ServiceHost(u != null ? ServiceHost.view(u, null) : null);
        h.mediaController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat s) {
                seen.add(s);
            }
        });
        c = h.mediaController.getTransportControls();
    }

    private Uri wav() throws IOException {
        return Uri.fromFile(ServiceHost.writeWav(tmp.newFile(), 2));
    }

    private void cmd(String command, String key, Serializable v) {
        Bundle b = new Bundle();
        b.putSerializable(key, v);
        h.mediaController.sendCommand("com.quavaren.media.service.COMMAND_" + command, b, null);
    }

    // Runs a (if any), then waits for a state published after it and after the last match
    private PlaybackStateCompat on(Runnable a, Predicate<PlaybackStateCompat> p) {
        if (a != null) {
            // Set to the list's end so states from before the action cannot match.
            from = seen.size();
            a.run();
        }
        assertTrue(ServiceHost.runUntil(() -> {
            while (from < seen.size()) {
                if (p.test(seen.get(from++))) {
                    return true;
                }
            }
            return false;
        }, 20000));
        // The cursor has already passed the match, so the match sits at from - 1.
        return seen.get(from - 1);
    }

    // A state, and when given, its queue item and least position
    private static Predicate<PlaybackStateCompat> is(int state, long... itemPos) {
        return s -> s.getState() == state
                && (itemPos.length == 0 || s.getActiveQueueItemId() == itemPos[0] && s.getPosition() >= itemPos[1]);
    }

    private static String error(PlaybackStateCompat s) {
        MediaServiceError e = s.getExtras().getParcelable("error");
        return e != null ? e.getMessage() : null;
    }

    @Test
    public void transportControls() throws Exception {
        Uri u = wav();
        start(null);
        on(() -> {
            c.playFromUri(u, null);
            c.pause();
        }, is(STATE_PAUSED));
        // Seeking forward from 0 is reported as FAST_FORWARDING, then PAUSED at 1000 ms or later
        // with no queue item (-1); seeking back to 200 is reported as REWINDING.
        on(() -> c.seekTo(1000), is(STATE_FAST_FORWARDING));
        on(null, is(STATE_PAUSED, -1, 1000));
        on(() -> c.seekTo(200), is(STATE_REWINDING));
        on(c::play, is(STATE_PLAYING));
        // The two-second file ends in STOPPED at 2000 ms or later.
        on(null, is(STATE_STOPPED, -1, 2000));
        on(c::prepare, is(STATE_PAUSED));
        on(() -> cmd("RESTART", "", ""), is(STATE_BUFFERING));
        // The ERROR command's message becomes the state's error message.
        assertEquals("boom", on(() -> cmd("ERROR", "message", "boom"), is(STATE_ERROR)).getErrorMessage());
    }

    @Test
    public void queue() throws Exception {
        Uri u = wav();
        QueueItem q = new QueueItem("" + u, "" + u, "" + u, null, null);
        ArrayList<QueueItem> items = new ArrayList<>(Arrays.asList(q, q));
        start(null);
        // A queue that can't be unparcelled fails back to the caller, and the service goes on
        Bundle b = new Bundle();
        // This Parcelable has no CREATOR, so after the write and read the bundle cannot be
        // unparcelled when the service opens it.
        b.putParcelableArrayList("queue", new ArrayList<>(Collections.singletonList(new Parcelable() {
            public int describeContents() {
                return 0;
            }

            public void writeToParcel(Parcel d, int f) {
            }
        })));
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        p.setDataPosition(0);
        int[] result = {0};
        h.mediaController.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", p.readBundle(),
                new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        result[0] = code;
                    }
                });
        // -1 is the code the service returns when SET_QUEUE fails.
        assertTrue(ServiceHost.runUntil(() -> result[0] == -1, 5000));
        cmd("SET_QUEUE", "queue", items);
        // Play starts the queue at item 1, which ends in STOPPED at 2000 ms or later.
        on(c::play, is(STATE_PLAYING, 1, 0));
        on(null, is(STATE_STOPPED, 1, 2000));
        // Skipping past the end and to index 2, which does not exist, must not restart playback:
        // the state that reports auto-advance off is still STOPPED.
        assertEquals(STATE_STOPPED, on(() -> {
            c.skipToNext();
            c.skipToQueueItem(2);
            cmd("QUEUE_AUTO_ADVANCE_OFF", "", "");
        }, s -> !s.getExtras().getBoolean("queueAutoAdvance")).getState());
        h.controller.destroy();
        start(null);
        cmd("PLAYBACK_SPEED", "playbackSpeed", 1.5f);
        cmd("SET_QUEUE", "queue", items);
        cmd("SET_QUEUE_TITLE", "queueTitle", "T");
        // The speed was set before the queue and must still hold when an item plays.
        assertEquals(1.5f, on(() -> c.skipToQueueItem(1), is(STATE_PLAYING, 1, 0)).getPlaybackSpeed(), 0);
        on(c::skipToPrevious, is(STATE_PLAYING, 0, 0));
        // The queue title becomes the metadata subtitle.
        assertEquals("T", h.mediaController.getMetadata().getDescription().getSubtitle());
        // Auto-advance reads false here, so item 0 ends in STOPPED instead of moving on, and only
        // skipToNext plays item 1.
        assertFalse(on(null, is(STATE_STOPPED, 0, 2000)).getExtras().getBoolean("queueAutoAdvance"));
        on(c::skipToNext, is(STATE_PLAYING, 1, 0));
    }

    @Test
    public void delegate() throws Exception {
        Set<String> calls = new HashSet<>();
        Uri u = wav();
        Uri x = Uri.parse("x:");
        start(null);
        // Methods named add… append a fav custom action; a call with no arguments returns
        // ACTION_PLAY_FROM_MEDIA_ID, and any other returns whether its first argument is x:.
        h.binder.setMediaSessionDelegate((MediaSessionDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediaSessionDelegate.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    if (m.getName().startsWith("add")) {
                        ((PlaybackStateCompat.Builder) a[0]).addCustomAction("fav", "Fav", 1);
                    }
                    // It takes x:, not the file
                    return a == null ? ACTION_PLAY_FROM_MEDIA_ID : x.equals(a[0]);
                }));
        PlaybackStateCompat s = on(() -> {
            c.prepare();
            c.play();
            c.prepareFromMediaId("m", null);
            c.prepareFromSearch("s", null);
            c.prepareFromUri(x, null);
            c.playFromMediaId("m", null);
            c.playFromSearch("s", null);
            c.playFromUri(x, null);
            c.sendCustomAction("fav", null);
            c.playFromUri(u, null);
        }, t -> true);
        // Compares distinct names with the interface's methods, so each delegate method must have
        // been called at least once.
        assertEquals(MediaSessionDelegate.class.getMethods().length, calls.size());
        // The state carries the delegate's custom action, the refused file as originalUri, and the
        // action bit the delegate returned.
        assertEquals("fav" + u + ACTION_PLAY_FROM_MEDIA_ID, s.getCustomActions().get(0).getAction()
                + s.getExtras().getString("originalUri") + (s.getActions() & ACTION_PLAY_FROM_MEDIA_ID));
    }

    @Test
    public void playbackState() throws Exception {
        Uri f = wav();
        web.enqueue(new MockResponse().setBody(new Buffer().write(ServiceHost.wav(2))));
        // The first request gets a two-second WAV and the next nine get 404, so later loads from
        // this URL fail.
        for (int i = 0; i < 9; i++) {
            web.enqueue(new MockResponse().setResponseCode(404));
        }
        String u = "" + web.url("/");
        start(Uri.parse(u));
        // An http URL with no stream info counts as streaming, has no queue position (-1), and is
        // both the remote and the original URI.
        assertEquals("Bundle[{queueAutoAdvance=true, queuePosition=-1, isStreaming=true, remoteUri=" + u
                + ", isAdPlaying=false, originalUri=" + u + "}]", "" + on(null, is(STATE_PLAYING)).getExtras());
        assertEquals("State ENDED for Live Stream", error(on(null, t -> error(t) != null)));
        // A live stream stops on pause, noisy audio and the loss of audio focus
        Bundle live = new Bundle();
        live.putInt(AudioStreamInfo.KEY_TYPE, MediaService.STREAM_TYPE_LIVE);
        AudioManager am = h.service.getSystemService(AudioManager.class);
        // Three ways to interrupt a live stream: pause, the becoming-noisy broadcast, and a focus
        // loss sent to the listener the service registered.
        Runnable[] a = {c::pause, () -> h.service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)),
                () -> Shadows.shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)};
        for (Runnable r : a) {
            on(() -> {
                c.playFromUri(f, live);
                r.run();
            }, is(STATE_BUFFERING));
            assertNull(error(on(null, is(STATE_STOPPED))));
        }
        Uri[] x = {Uri.parse(u), Uri.parse("file:///none"), f, f};
        String[] type = {"Source", "Source", "Renderer", "Unexpected"};
        for (int i = 0; i < 4; i++) {
            // A huge minimum buffer makes the audio track fail to set up, a Renderer error;
            // failing on play gives an Unexpected error; the 404 URL and the missing file give
            // Source errors.
            ShadowAudioTrack.setMinBufferSize(i == 2 ? Integer.MAX_VALUE : 1024);
            ShadowAudioTrack.enableIllegalStateOnPlay(i == 3);
            Uri y = x[i];
            assertEquals(type[i] + " Error: " + y, error(on(() -> c.playFromUri(y, null), t -> error(t) != null)));
        }
    }
}
