/*
 * Runs MediaService under an Application that supplies its own HTTP client, user agent, logger and
 * companion-service intent, and checks that the service uses each one. Before each test the
 * Companion service is built and its binder registered with the shadow application, so the bind
 * MediaService makes reaches it. The companion then pushes metadata through the listener it was
 * handed, and it records the service it was bound to and the one destroyed.
 */
package com.quavaren.media.service;

import static android.support.v4.media.MediaMetadataCompat.*;
import static com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.*;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.quavaren.media.companion.*;
import com.squareup.picasso.Picasso;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import java.lang.reflect.Proxy;
import java.util.*;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppProvidedTest.App.class)
public class AppProvidedTest {
    /**
     * Static because App, a static nested class, must add to it through its logger; host() clears
     * it before each test.
     */
    static List<Exception> log = new ArrayList<>();
    static Companion comp;

    public static class App extends Application implements MediaFeatureProvider, MediaCompanionApplication {
        public OkHttpClient provideOkHttpClient() {
            return new OkHttpClient.Builder().cookieJar(new CookieJar() {
                public void saveFromResponse(HttpUrl u, List<Cookie> c) { }
                // Every request gets the cookie s=1 whatever its URL, so seeing it on the recorded
                // request shows this client was used.
                public List<Cookie> loadForRequest(HttpUrl u) { return List.of(Cookie.parse(u, "s=1")); }
            }).build();
        }
        public Long cacheHttpRedirects() { return null; }
        public boolean preventCachingOfHttpRangeRequests() { return false; }
        public String provideUserAgent() { return "App/1"; }
        public MediaLogger provideMediaLogger() { return log::add; }
        public Picasso providePicasso() { return null; }
        public Intent getMediaCompanionIntent() { return new Intent(this, Companion.class); }
    }

    public static class Companion extends MediaCompanionService implements MetadataProvider {
        MetadataListener listener;
        MediaService bound, gone;
        public void setMetadataListener(MetadataListener l) { listener = l; }
        public void onBoundToMediaService(MediaService s) { bound = s; }
        public void onMediaServiceDestroyed(MediaService s) { gone = s; }
    }

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    @Rule public MockWebServer web = new MockWebServer();
    ServiceHost h;

    @Before
    public void host() {
        log.clear();
        var app = RuntimeEnvironment.getApplication();
        comp = Robolectric.buildService(Companion.class).create().get();
        // Registered before ServiceHost creates MediaService, so the service's bind to this
        // component returns comp's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Companion.class), comp.onBind(null));
        h = new ServiceHost(null);
    }

    void play(Uri uri, Bundle info) {
        h.controller.withIntent(ServiceHost.view(uri, info)).startCommand(0, 2);
        assertTrue(ServiceHost.runUntil(() -> h.state() == 3, 10000));
    }

    @Test
    public void companionSetsMetadataAndHearsDestroy() {
        // Binding completes on the looper, so the test steps it until the companion has seen this
        // very service.
        assertTrue(ServiceHost.runUntil(() -> comp.bound == h.service, 5000));
        comp.listener.onNewMetadata("On Air", "Host", "http://x/a.png");
        var m = h.mediaController.getMetadata();
        assertEquals("On Air Host http://x/a.png", m.getString(METADATA_KEY_TITLE) + " "
                + m.getString(METADATA_KEY_ARTIST) + " " + m.getString(METADATA_KEY_ART_URI));
        comp.listener.onNewMetadata("Next", null, null);
        // A null artist falls back to ExoMediaService rather than keeping Host.
        assertEquals("ExoMediaService", h.mediaController.getMetadata().getString(METADATA_KEY_ARTIST));
        h.controller.destroy();
        assertSame(h.service, comp.gone);
    }

    @Test
    public void playsWithAppsClientCookiesAgentAndLogger() throws Exception {
        web.enqueue(new MockResponse().setBody(new Buffer().write(ServiceHost.wav(1))));
        // startForeground now throws, as it can for an app in the background; playback must still
        // reach STATE_PLAYING, and the failure must reach the app's logger as a cause.
        shadowOf(h.service).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException(""));
        play(Uri.parse(web.url("/a.wav").toString()), null);
        RecordedRequest r = web.takeRequest();
        assertEquals("s=1 App/1", r.getHeader("Cookie") + " " + r.getHeader("User-Agent"));
        assertTrue(log.get(0).getCause() instanceof ForegroundServiceStartNotAllowedException);
    }

    @Test
    public void adTagPlaysAndAdEventsAndViewsWork() throws Exception {
        // The ad player is there before anything plays.
        assertNotNull(h.binder.getAdPlayer());
        Bundle info = new Bundle();
        info.putString(AudioStreamInfo.KEY_AD_TAG_URI, "http://ads/tag");
        play(Uri.fromFile(ServiceHost.writeWav(dir.newFile(), 2)), info);
        ViewGroup v = new LinearLayout(h.service);
        h.binder.setAdViewProvider(() -> v);
        assertSame(v, h.service.getAdViewGroup());
        // STARTED marks an ad as playing and CONTENT_RESUME_REQUESTED clears the mark.
        assertEquals("true false", ad(STARTED) + " " + ad(CONTENT_RESUME_REQUESTED));
        ad(CONTENT_PAUSE_REQUESTED);
        // Once the app's provider is removed, the state shows no ad and the service's ad view
        // group is a FrameLayout, not the app's view.
        h.binder.setAdViewProvider(null);
        assertFalse(h.mediaController.getPlaybackState().getExtras().getBoolean("isAdPlaying"));
        assertTrue(h.service.getAdViewGroup() instanceof FrameLayout);
    }

    boolean ad(AdEvent.AdEventType type) {
        // Each method of the proxy returns the event type, which is the answer getType needs.
        h.service.onAdEvent((AdEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AdEvent.class}, (p, m, a) -> type));
        return h.mediaController.getPlaybackState().getExtras().getBoolean("isAdPlaying");
    }
}
