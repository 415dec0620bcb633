/*
 * Runs audio playback for live streams and files in an Android Service that owns an ExoPlayer, a
 * MediaSessionCompat and a notification manager. Clients reach it through a LocalBinder or through
 * session controls. Requests arrive as onStartCommand intents, session callbacks and onCommand
 * bundles, and pass into play, stop, pause, seek and queue methods that change shared fields such
 * as _audioStreamInfo, _queueItems, _queueCurrentPosition and mediaServiceError. Player, ad,
 * companion and network callbacks feed updatePlaybackState and updateMetadata, which publish
 * everything to the session; song titles may first go through album art and TuneGenieRequest
 * lookups on a Volley queue. onCreate must run first, because it builds the HTTP client, data
 * source factories, request queue and session that every later call uses.
 */
package com.quavaren.media.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AdOverlayInfo;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.exomediaservice.R;
import com.quavaren.media.Song;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.companion.MetadataProvider;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.interceptors.CacheRedirectsInterceptor;
import com.quavaren.media.interceptors.ConfirmContentLengthInterceptor;
import com.quavaren.media.interceptors.NoCacheRangeRequestsInterceptor;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is itself the Volley listener for album art links, the player listener, the
 * companion metadata listener, the ads loader provider, the ad view provider and the IMA ad event
 * listener, so all of these callbacks read and write the same fields on the main thread.
 */
public class MediaService extends Service implements Response.Listener<String>, Response.ErrorListener,
        Player.Listener, MetadataListener, AdsLoader.Provider, AdViewProvider, AdEvent.AdEventListener {
    /**
     * Key of an optional Bundle that onStartCommand passes, together with the ACTION_VIEW data
     * URI, into the AudioStreamInfo constructor.
     */
    static final String EXTRA_AUDIO_STREAM_INFO = "com.quavaren.media.AUDIO_STREAM_INFO";

    /**
     * stop() sends this action through safeStart, and onStartCommand matches it and calls the
     * private stop().
     */
    private static final String ACTION_STOP = "com.quavaren.media.service.ACTION_STOP";
    /**
     * Key looked up in the map parsed from ICY raw metadata; when it is absent onMetadata passes
     * "", which onMetadataReceived treats as no current song.
     */
    private static final String META_TITLE_TAG = "StreamTitle";
    /**
     * A match anywhere in the title, not only at its start, marks the metadata as an ad break or
     * spot, and onMetadataReceived then leaves the title empty so song metadata is cleared.
     */
    private static final Pattern META_IGNORE_PATTERN = Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");
    /**
     * Split character for raw titles: only the first two pieces are kept and joined with " - ", so
     * "Artist~Title~Extra" becomes "Artist - Title" for Song.createFromMetadata.
     */
    private static final String META_PARSE_CHAR = "~";
    /**
     * A decoded title exactly equal to this separator counts as empty, so it clears the song
     * instead of creating one.
     */
    private static final String META_EMPTY = " - ";
    /**
     * SharedPreferences file named after the class; in this class it holds only the queue auto
     * advance flag.
     */
    private static final String PREFS_NAME = MediaService.class.getName();
    private static final String PREFS_QUEUE_AUTO_ADVANCE = "queue_auto_advance";
    /**
     * safeStart sets this extra only when it falls back to startForegroundService, and
     * onStartCommand answers it by posting startNotification.
     */
    private static final String EXTRA_FORCE_FOREGROUND = "com.quavaren.media.service.FORCE_FOREGROUND";

    /**
     * Values compared with AudioStreamInfo.type: LIVE streams stop instead of pausing and record
     * an error when they end, FILE streams pause, report a position and get speech audio
     * attributes, and TRITON has no branch of its own in this class.
     */
    public static final int STREAM_TYPE_LIVE = 0;
    public static final int STREAM_TYPE_FILE = 1;
    public static final int STREAM_TYPE_TRITON = 2;
    /**
     * Lets lint check that ints marked as StreamType are one of the three constants; SOURCE
     * retention keeps the annotation out of the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STREAM_TYPE_LIVE, STREAM_TYPE_FILE, STREAM_TYPE_TRITON})
    public @interface StreamType {}

    /**
     * Marks "no queue" in _queueCurrentPosition; every queue method tests for it before indexing
     * _queueItems, and updatePlaybackState adds skip actions only when the position differs from
     * it.
     */
    public static final int QUEUE_NOT_SET = -1;

    /**
     * Actions present in every playback state that has a stream or an error; updatePlaybackState
     * and setErrorPlaybackState OR the delegate's, queue and seek actions onto this base.
     */
    private static final long BASE_PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_PREPARE_FROM_URI;

    private static final String TAG = "MediaService";
    /**
     * Static, so one cookie store is shared by all instances in the process; it is used only when
     * the application supplies no OkHttpClient, and ACCEPT_ORIGINAL_SERVER keeps only cookies
     * whose domain matches the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Debug helper that logs the state and then each extra, logging a null extras bundle
     * differently from an empty one.
     */
    public static void logPlaybackState(String tag, PlaybackStateCompat playbackState) {
        Log.d(tag, "Playback State: " + playbackState);
        Bundle extras = playbackState.getExtras();
        if (extras == null) {
            Log.d(tag, "Playback State: * no extras");
        } else {
            Set<String> keys = extras.keySet();
            if (keys.size() == 0) {
                Log.d(tag, "Playback State: * empty extras");
            } else {
                for (String key : keys) {
                    Log.d(tag, "Playback State: * " + key + " = " + extras.get(key));
                }
            }
        }
    }

    /**
     * Debug helper: each key is read by trying the bitmap, rating, text and string getters in that
     * order, and the first non-null result is printed; otherwise getLong is used, which gives 0
     * for a key of any other type. It then logs the description fields and their extras.
     */
    public static void logMediaMetadata(String tag, MediaMetadataCompat mediaMetadata) {
        Log.d(tag, "Media Metadata: " + mediaMetadata);
        Set<String> keys = mediaMetadata.keySet();
        if (keys.size() == 0) {
            Log.d(tag, "Media Metadata: * no values");
        } else {
            for (String key : keys) {
                Object value;
                Bitmap bitmap = mediaMetadata.getBitmap(key);
                if (bitmap != null) {
                    value = bitmap;
                } else {
                    RatingCompat rating = mediaMetadata.getRating(key);
                    if (rating != null) {
                        value = rating;
                    } else {
                        CharSequence text = mediaMetadata.getText(key);
                        if (text != null) {
                            value = text;
                        } else {
                            String string = mediaMetadata.getString(key);
                            if (string != null) {
                                value = string;
                            } else {
                                value = mediaMetadata.getLong(key);
                            }
                        }
                    }
                }
                Log.d(tag, "Media Metadata: * " + key + " = " + value);
            }
        }
        MediaDescriptionCompat description = mediaMetadata.getDescription();
        Log.d(tag, "Media Metadata Description: " + description);
        Log.d(tag, "Media Metadata Description: * icon bitmap = " + description.getIconBitmap());
        Log.d(tag, "Media Metadata Description: * icon uri = " + description.getIconUri());
        Log.d(tag, "Media Metadata Description: * media id = " + description.getMediaId());
        Log.d(tag, "Media Metadata Description: * media uri = " + description.getMediaUri());

        Bundle extras = description.getExtras();
        if (extras == null) {
            Log.d(tag, "Media Metadata Description: * * no extras");
        } else {
            keys = extras.keySet();
            if (keys.size() == 0) {
                Log.d(tag, "Media Metadata Description: * * empty extras");
            } else {
                for (String key : keys) {
                    Log.d(tag, "Media Metadata Description: * * " + key + " = " + extras.get(key));
                }
            }
        }
    }

    /**
     * Call this method to safely start the MediaService/MediaNotificationManager.
     * If the service can't be started normally, it is started as a foreground service.
     * @param context The context in which to start the media service
     */
    public static void safeStart(Context context) {
        // Same as the logger overload, with no logger, so a refused foreground start on Android 12
        // and later is only logged.
        safeStart(context, (MediaFeatureProvider.MediaLogger) null);
    }

    /**
     * Call this method to safely start the MediaService/MediaNotificationManager.
     * If the service can't be started normally, it is started as a foreground service.
     * @param context The context in which to start the media service
     * @param mediaLogger The media logger for logging non-fatal exceptions
     */
    public static void safeStart(Context context, MediaFeatureProvider.MediaLogger mediaLogger) {
        // Builds an explicit intent with no action, so onStartCommand does nothing with it beyond
        // the media button handling and the foreground extra.
        safeStart(context, new Intent(context, MediaService.class), mediaLogger);
    }

    /**
     * Stops the service, if it's running.
     */
    public static void stop(Context context) {
        // Sends ACTION_STOP through safeStart, so onStartCommand calls stop(), which halts
        // playback and releases the locks; nothing on that path calls stopSelf.
        safeStart(context, new Intent(ACTION_STOP, null, context, MediaService.class));
    }

    /*
     * Package Protected
     */
    static void safeStart(Context context, Intent intent) {
        // Package-level overload without a logger, used by stop() for its ACTION_STOP intent.
        safeStart(context, intent, null);
    }

    /**
     * startService throws IllegalStateException when the app may not start a background service;
     * the fallback re-sends the same intent as a foreground start marked with
     * EXTRA_FORCE_FOREGROUND, so onStartCommand posts the notification.
     */
    static void safeStart(Context context, Intent intent, MediaFeatureProvider.MediaLogger mediaLogger) {
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (IllegalStateException e) {
            // On Android 12 and later a foreground start can be refused too, so that second
            // failure is logged and passed to the logger instead of thrown; on Android 8 to 11 any
            // failure of the fallback reaches the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    context.startForegroundService(intent.putExtra(EXTRA_FORCE_FOREGROUND, true));
                    Log.d(TAG, "safeStart service started as foreground");
                } catch (IllegalStateException fgE) {
                    SentryLogcatAdapter.w(TAG, "Unable to start service", fgE);
                    if (mediaLogger != null) {
                        mediaLogger.onHandledException(fgE);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent.putExtra(EXTRA_FORCE_FOREGROUND, true));
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                // Before Android 8 there is no foreground start to fall back to, so the original
                // exception is rethrown to the caller.
                throw e;
            }
        }
    }

    // Binder given to clients
    private final LocalBinder _binder = new LocalBinder();
    /**
     * Created in onCreate and released in cleanup; every state and metadata update goes through
     * it, so most methods expect it to be non-null.
     */
    private MediaSessionCompat _mediaSession;
    /**
     * Built in onCreate after the session exists; updatePlaybackState starts its notification, and
     * onUnbind and cleanup stop it.
     */
    private MediaNotificationManager _mediaNotificationManager;
    /**
     * Album art lookup in flight; onResponse reads its song and then clears it, and cancelRequests
     * cancels it.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    /**
     * Set only by setQueue and cleared only by clearQueue; whenever it is null,
     * _queueCurrentPosition is QUEUE_NOT_SET, which is why the queue methods test only the
     * position before indexing it.
     */
    private List<QueueItem> _queueItems;
    /**
     * Taken from the MediaFeatureProvider or else from Util.getUserAgent, and passed to both data
     * source factories.
     */
    private String _userAgent;
    /**
     * Receives each song once its lookups finish, just before the song is published as session
     * metadata.
     */
    private SongManager _songManager;
    /**
     * Volley queue shared by AlbumArtLinkRequest and TuneGenieRequest; set once in
     * initializeVolley.
     */
    private RequestQueue _requestQueue;
    private ExoPlayer _exoPlayer;
    /**
     * Set through the binder; supplies extra actions and custom actions, and receives requests
     * that need catalog lookups. When it is null those requests are dropped.
     */
    private MediaSessionDelegate _mediaSessionDelegate;
    /**
     * Read from preferences in onCreate, defaulting to true; when false, STATE_ENDED never calls
     * playNextInQueue.
     */
    private boolean _queueAutoAdvance;

    /**
     * Turned on by STARTED or CONTENT_PAUSE_REQUESTED ad events and off by COMPLETED,
     * CONTENT_RESUME_REQUESTED, removal of the ad view provider or releaseAdsLoader; published as
     * the isAdPlaying extra.
     */
    private boolean _adPlaying;
    /**
     * Fallback FrameLayout made on first use when no client provider is attached; this class does
     * not add it to any window.
     */
    private ViewGroup _adViewGroup;
    /**
     * Set by the bound client through the binder and cleared in onUnbind; getAdViewGroup and
     * getAdOverlayInfos delegate to it when present.
     */
    private AdViewProvider _adViewProvider;
    /**
     * Created in play only for streams with an ad tag, and released by releaseAdsLoader, which
     * initializePlayer calls on every play, so each ad stream gets a new loader.
     */
    private ImaAdsLoader _adsLoader;
    /**
     * Speed requested while no player exists; initializePlayer applies it to a new player and
     * clears it, and queue changes fall back to it when there is no player.
     */
    private Float _lastRequestedPlaybackSpeed;
    /**
     * At most one lookup at a time: getTuneGenieInfo cancels the previous one, and finish clears
     * this field when a lookup completes.
     */
    private TuneGenieRequest _tuneGenieRequest;
    /**
     * Used for URIs whose last path segment does not look like a playlist; built in
     * buildDataSourceFactory.
     */
    private DataSource.Factory _mediaDataSourceFactory;
    /**
     * Used by buildMediaSource when PlaylistHttpDataSource.inferIsPlaylist accepts the last path
     * segment.
     */
    private DataSource.Factory _playlistDataSourceFactory;
    private OkHttpClient _okHttpClient;
    /**
     * Set when the companion service connects and cleared on disconnect or in cleanup.
     */
    private MediaCompanionService _mediaCompanionService;
    private ServiceConnection _companionServiceConnection;
    private MediaFeatureProvider.MediaLogger _mediaLogger;
    /**
     * Built once, the first time an ad stream plays, and passed to every AdsMediaSource for ad
     * media; it names this service as both ads loader provider and ad view provider.
     */
    private DefaultMediaSourceFactory adsMediaSourceFactory;
    /**
     * Same ads id object for every AdsMediaSource built by this instance.
     */
    private final Object adsId = new Object();

    /**
     * Set only when a live stream reaches STATE_ENDED and cleared by every play, stop, pause, seek
     * and queue command; updatePlaybackState reports it only when the player has no error of its
     * own.
     */
    private MediaServiceError mediaServiceError;
    /**
     * Index into _queueItems and also the active queue item id, since setQueue numbers the session
     * queue ids from 0 in list order.
     */
    private int _queueCurrentPosition = QUEUE_NOT_SET;
    private WakeLockManager _wakeLockManager;
    /**
     * Stream being played or last played; null until the first play, and briefly inside restart.
     * While it is null, updatePlaybackState reports STATE_NONE.
     */
    private AudioStreamInfo _audioStreamInfo;
    /**
     * Main-looper handler used to post the notification start and the delayed stopSelf.
     */
    private Handler _handler;
    /**
     * Registered in onCreate and unregistered in onDestroy; it also caches the network snapshot
     * that is attached to errors.
     */
    private final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver = new ConnectivityActionBroadcastReceiver();

    /**
     * Returned from onBind; its methods work directly on this service instance, so only clients in
     * the same process can use it.
     */
    public class LocalBinder extends Binder {

        public LocalBinder() {
            super();
        }

        public MediaSessionCompat.Token getMediaToken() {
            if (_mediaSession != null) {
                return _mediaSession.getSessionToken();
            }
            return null;
        }

        public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
            _mediaSessionDelegate = mediaSessionDelegate;
        }

        public void setAdViewProvider(AdViewProvider adViewProvider) {
            Log.d(TAG, "setAdViewProvider: " + adViewProvider);
            _adViewProvider = adViewProvider;
            // When the provider goes away during an ad, the ad flag is cleared so the published
            // state no longer reports an ad.
            if (adViewProvider == null && _adPlaying) {
                _adPlaying = false;
                updatePlaybackState();
            }
        }

        /**
         * Creates the player on demand so a client can attach ad UI before any play; an existing
         * player is returned without being stopped.
         */
        public Player getAdPlayer() {
            if (_exoPlayer == null) {
                initializePlayer();
            }
            return _exoPlayer;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _handler = new Handler(Looper.getMainLooper());
        _wakeLockManager = new WakeLockManager();
        // One OkHttp client serves the ExoPlayer data sources and the fallback Picasso; an
        // app-supplied client is extended through newBuilder so its own settings and interceptors
        // stay in place.
        OkHttpClient.Builder okBuilder = null;
        if (getApplication() instanceof MediaFeatureProvider) {
            MediaFeatureProvider mediaFeatureProvider = (MediaFeatureProvider) getApplication();
            OkHttpClient client = mediaFeatureProvider.provideOkHttpClient();
            if (client != null) {
                okBuilder = client.newBuilder();
            } else {
                okBuilder = new OkHttpClient.Builder()
                        .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
            }
            // A non-null value turns on redirect caching with that value passed to
            // CacheRedirectsInterceptor; null leaves redirects uncached.
            final Long cacheHttpRedirects = mediaFeatureProvider.cacheHttpRedirects();
            if (cacheHttpRedirects != null) {
                okBuilder.addInterceptor(new CacheRedirectsInterceptor(cacheHttpRedirects));
            }
            if (mediaFeatureProvider.preventCachingOfHttpRangeRequests()) {
                okBuilder.addInterceptor(new NoCacheRangeRequestsInterceptor());
            }
            _userAgent = mediaFeatureProvider.provideUserAgent();
            _mediaLogger = mediaFeatureProvider.provideMediaLogger();
        }
        // Without a MediaFeatureProvider there is no client yet, so a plain one using the shared
        // static cookie store is built.
        if (okBuilder == null) {
            okBuilder = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
        }
        // Every client gets ConfirmContentLengthInterceptor as a network interceptor and a 30
        // second connect timeout, whether or not the app supplied its own client.
        _okHttpClient = okBuilder
                .addNetworkInterceptor(new ConfirmContentLengthInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
        if (_userAgent == null) {
            _userAgent = Util.getUserAgent(this, this.getString(R.string.app_name));
        }
        Log.d(TAG, "onCreate: " + _userAgent);
        // Order matters: the factories need _okHttpClient and _userAgent, the notification manager
        // is built after the session it presents, and the companion service is bound last so its
        // callbacks find Volley and the session ready.
        buildDataSourceFactory();
        initializeVolley();
        createMediaSession();
        _songManager = SongManager.getInstance(this);
        Picasso picasso = null;
        if (getApplication() instanceof MediaFeatureProvider) {
            picasso = ((MediaFeatureProvider) getApplication()).providePicasso();
        }
        if (picasso == null) {
            picasso = new Picasso.Builder(this)
                    .downloader(new OkHttp3Downloader(_okHttpClient))
                    .build();
        }
        _mediaNotificationManager = new MediaNotificationManager(this, picasso);
        // Each CONNECTIVITY_ACTION broadcast refreshes the network snapshot that wrapPlaybackError
        // and the live-stream ended error carry.
        registerReceiver(_connectivityActionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        _queueAutoAdvance = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(PREFS_QUEUE_AUTO_ADVANCE, true);

        // Bind to the companion service, after Volley has been initialized
        if (getApplication() instanceof MediaCompanionApplication) {
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    /**
     * When the user removes the app task, the notification is dropped and everything is released
     * at once, and stopSelf runs 500 ms later on the main handler.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");

        stopForeground(true);
        cleanup();
        _handler.postDelayed(this::stopSelf, 500);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Unregistered only here, so onTaskRemoved keeps receiving broadcasts until the delayed
        // stopSelf leads to onDestroy.
        unregisterReceiver(_connectivityActionBroadcastReceiver);
        cleanup();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Media button intents are routed into the session callback; other intents continue to the
        // checks below.
        MediaButtonReceiver.handleIntent(_mediaSession, startIntent);

        if (startIntent != null) {
            boolean forceFg = startIntent.getBooleanExtra(EXTRA_FORCE_FOREGROUND, false);
            if (forceFg) {
                // Marks a start made through the foreground fallback in safeStart, and answers it
                // by posting startNotification on the main handler.
                _handler.post(() -> _mediaNotificationManager.startNotification());
            }
            if (Intent.ACTION_VIEW.equals(startIntent.getAction()) && startIntent.getData() != null) {
                // ACTION_VIEW with a data URI plays that URI at once, using the optional Bundle
                // under EXTRA_AUDIO_STREAM_INFO as stream options.
                play(new AudioStreamInfo(startIntent.getData(), startIntent.getBundleExtra(EXTRA_AUDIO_STREAM_INFO)), true);
            } else if (ACTION_STOP.equals(startIntent.getAction())) {
                stop();
            }
        }

        // If we're killed while playing, DO NOT RESTART THE SERVICE!!!
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Publishes the current state so a newly bound client sees it right away, even before any
        // player exists.
        updatePlaybackState();
        return _binder;
    }

    @Override
    public void onRebind(Intent intent) {
        updatePlaybackState();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind isPlaying = " + isPlaying() + ", isPaused = " + isPaused());

        // If playing, the foreground service keeps the music playing. However, if not playing
        // or paused, then the foreground service should be shut down.
        if (!isPlaying() || isPaused()) {
            // The notification is kept only while audio is actually playing; when idle, stopped or
            // paused it is removed once the last client unbinds.
            _mediaNotificationManager.stopNotification();
        }
        // Been unbound. Don't need the AdViewProvider anymore
        _adViewProvider = null;
        // Returning true makes the system call onRebind, which republishes the state, when a
        // client binds again.
        return true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed lookup is handled as "no link", so the song is still published, with the
        // default image when no TuneGenie lookup follows.
        SentryLogcatAdapter.w(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    @Override
    public void onResponse(String albumArtLink) {
        // With a tuneGenieUrl the link, if any, is stored and the song goes on to a
        // TuneGenieRequest, which publishes it later; otherwise an empty link is replaced by the
        // stream's default image and the song is published at once.
        Song song = _albumArtLinkRequest.getSong();
        _albumArtLinkRequest = null;
        if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            if (!TextUtils.isEmpty(albumArtLink)) {
                song.setImageLink(albumArtLink);
            }
            getTuneGenieInfo(song);
        } else {
            if (TextUtils.isEmpty(albumArtLink)) {
                song.setImageLink(_audioStreamInfo.defaultImageUrl);
            } else {
                song.setImageLink(albumArtLink);
            }
            _songManager.add(song);
            updateMetadata(song);
        }
    }

    /**
     * Path for metadata parsed by ExoPlayer: when both artist and title are empty the song
     * metadata is cleared; otherwise a song is published only while playing, and with an empty
     * title the artist text goes in the title position with an empty artist.
     */
    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Log.d(TAG, "onMediaMetadataChanged: artist=" + mediaMetadata.artist
                + ", description=" + mediaMetadata.description
                + ", station=" + mediaMetadata.station
                + ", title=" + mediaMetadata.title
                + ", subtitle=" + mediaMetadata.subtitle
                + ", albumArtist=" + mediaMetadata.albumArtist
                + ", albumTitle=" + mediaMetadata.albumTitle
        );
        if (_audioStreamInfo != null && _audioStreamInfo.shouldCaptureMetadata) {
            String artist = mediaMetadata.artist != null ? mediaMetadata.artist.toString() : "";
            String title = mediaMetadata.title != null ? mediaMetadata.title.toString() : "";
            if (artist.isEmpty() && title.isEmpty()) {
                onNewSong(null);
            } else if (isPlaying()) {
                if (title.isEmpty()) {
                    onNewSong(new Song("", artist, _audioStreamInfo.id, _audioStreamInfo.name));
                } else {
                    onNewSong(new Song(artist, title, _audioStreamInfo.id, _audioStreamInfo.name));
                }
            }
        }
    }

    /**
     * Raw ICY path: the headers entry is only logged, while each IcyInfo entry's raw bytes are
     * read as UTF-8 and split into key='value'; pairs.
     */
    @Override
    public void onMetadata(@NonNull Metadata metadata) {
        if (_audioStreamInfo != null && _audioStreamInfo.shouldCaptureMetadata) {
            for (int i = 0, len = metadata.length(); i < len; i++) {
                final Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyHeaders) {
                    IcyHeaders headers = (IcyHeaders) entry;
                    Log.d(TAG, "IcyHeaders[genre=" + headers.genre + ",name=" + headers.name + ",url=" + headers.url + "]");
                } else if (entry instanceof IcyInfo) {
                    IcyInfo icyInfo = (IcyInfo) entry;
                    String data = new String(icyInfo.rawMetadata, StandardCharsets.UTF_8);
                    Log.d(TAG, "IcyInfo[title=" + icyInfo.title + ",url=" + icyInfo.url + ",data=" + data + "]");
                    // Parse the key='value'; pairs of the raw metadata
                    final Map<String, String> dataMap = new ArrayMap<>();
                    // For "StreamTitle='A - B';StreamUrl='';" the loop yields StreamTitle to "A -
                    // B" and StreamUrl to "". It stops at the first pair missing =' or '; and
                    // keeps the pairs found before it.
                    while (!data.isEmpty()) {
                        final int eqIndex = data.indexOf("='");
                        if (eqIndex < 0) {
                            break;
                        }
                        final String key = data.substring(0, eqIndex);
                        data = data.substring(eqIndex + 2);
                        final int bkIndex = data.indexOf("';");
                        if (bkIndex < 0) {
                            break;
                        }
                        final String value = data.substring(0, bkIndex);
                        data = data.substring(bkIndex + 2);
                        dataMap.put(key, value);
                    }
                    // Only a non-empty map reaches onMetadataReceived; a map without StreamTitle
                    // passes "", which clears the current song.
                    if (!dataMap.isEmpty()) {
                        final String metaTitle = dataMap.containsKey(META_TITLE_TAG) ? dataMap.get(META_TITLE_TAG) : "";
                        onMetadataReceived(metaTitle, dataMap);
                    }
                }
            }
        }
    }

    /**
     * Turns a stream title into a Song or a clear. It joins the first two "~" pieces, drops titles
     * that match the ad pattern, URL-decodes the rest, and then creates a song while playing or
     * clears the metadata on an empty result. The map argument is not read here.
     */
    private void onMetadataReceived(String metadata, Map<String, String> metaValues) {
        String title = "";
        // Typically, metadata is split by a char. Therefore, create the necessary delimeter for
        // Song.createFromMetadata()
        String[] metaSplitTmp = metadata.split(META_PARSE_CHAR);
        // With fewer than two pieces the text is left as is; for "Artist~Title~x" only "Artist -
        // Title" survives.
        if (metaSplitTmp.length > 1) {
            metadata = metaSplitTmp[0] + " - " + metaSplitTmp[1];
        }

        // Metadata marking ad breaks and targeted spots is ignored
        Matcher m = META_IGNORE_PATTERN.matcher(metadata);
        // Ad markers leave the title as "", which takes the clear branch below.
        if (!m.find()) {
            // The metadata may be URL encoded, so decode it with URLDecoder
            try {
                // Decoding changes "+" to a space and "%2C" to a comma; a malformed escape throws
                // IllegalArgumentException and the raw text is used, while the UTF-8 encoding
                // exception cannot occur and would leave the title empty.
                title = URLDecoder.decode(metadata, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            } catch (IllegalArgumentException ignored) {
                // Not validly encoded, use it as it is
                title = metadata;
            }
        }

        // Clearing happens even when not playing, but a real title becomes a song only while
        // playing, so stale titles do not show after a stop.
        if (title.length() > 0 && !META_EMPTY.equals(title)) {
            if (isPlaying()) {
                onNewSong(Song.createFromMetadata(title, _audioStreamInfo.id, _audioStreamInfo.name, _audioStreamInfo.metadataDelimiter,
                        _audioStreamInfo.isArtistFirstInMetadata));
            }
        } else {
            onNewSong(null);
        }
    }

    /**
     * Metadata pushed by the companion service goes straight to the session, skipping Song
     * lookups; missing secondary text becomes the app label, and a missing image falls back to the
     * stream's default image.
     */
    @Override
    public void onNewMetadata(String mainMetaData, String secondaryMetaData, String imageUrl) {
        String defaultName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mainMetaData)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mainMetaData)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, secondaryMetaData != null ? secondaryMetaData : defaultName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, secondaryMetaData == null ? defaultName : secondaryMetaData);
        if (imageUrl != null) {
            metadataBuilderSetArtLink(builder, imageUrl);
        } else if (_audioStreamInfo != null && _audioStreamInfo.defaultImageUrl != null && !_audioStreamInfo.defaultImageUrl.isEmpty()) {
            metadataBuilderSetArtLink(builder, _audioStreamInfo.defaultImageUrl);
        }

        if (_audioStreamInfo != null && !TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        _mediaSession.setMetadata(builder.build());
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        Log.d(TAG, "onPlaybackStateChanged: " + state + ", duration = " + _exoPlayer.getDuration());
        switch (state) {
            // The order of the || means playNextInQueue runs only with auto advance on; when it
            // runs, a successful advance skips the cleanup, and only the last item or a missing
            // queue falls through.
            case Player.STATE_ENDED:
                if (!_queueAutoAdvance || !playNextInQueue()) {
                    cancelRequests();
                    _wakeLockManager.release();
                    // An ended live stream records an error carrying the latest network snapshot,
                    // which updatePlaybackState reports in the error extra.
                    if (_audioStreamInfo.type == STREAM_TYPE_LIVE) {
                        mediaServiceError = new MediaServiceError("State ENDED for Live Stream", null, _connectivityActionBroadcastReceiver.getNetworkSnapshot());
                    }
                }
                break;
            case Player.STATE_IDLE:
                // IDLE follows stop() or a player error, so pending lookups are dropped and the
                // locks freed.
                cancelRequests();
                _wakeLockManager.release();
                break;
            // Duration becomes known on READY; getDuration is negative when unknown, which
            // setMetadataDuration skips, leaving the duration key unset.
            case Player.STATE_READY:
                setMetadataDuration(_exoPlayer.getDuration());
                break;
            case Player.STATE_BUFFERING:
            default:
                break;
        }
        // Runs for every state, including BUFFERING, so the session always mirrors the player.
        updatePlaybackState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Log.d(TAG, "onPlayWhenReadyChanged: " + playWhenReady + " " + reason);
        // Live streams are stopped on becoming noisy or losing audio focus, so a later play goes
        // through restart and reopens the stream instead of resuming old buffered audio; files
        // simply stay paused.
        if (!playWhenReady && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS)
                && _audioStreamInfo != null && _audioStreamInfo.type == STREAM_TYPE_LIVE) {
            // Stop live streams on headphone/earbud disconnect and loss of audio focus
            stop();
        } else {
            updatePlaybackState();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Log.d(TAG, "onIsPlayingChanged: " + isPlaying);
        updatePlaybackState();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.d(TAG, "onPlayerError: " + error.getMessage(), error);
        updatePlaybackState();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged");
        updatePlaybackState();
    }

    /*********************************************************
    AdsLoader.Provider Implementation
     *********************************************************/
    @Nullable
    @Override
    public AdsLoader getAdsLoader(@NonNull MediaItem.AdsConfiguration adsConfiguration) {
        // Null until a stream with an ad tag has played, and again after releaseAdsLoader.
        return _adsLoader;
    }

    /*********************************************************
    AdViewProvider Implementation
     *********************************************************/
    @Override
    public ViewGroup getAdViewGroup() {
        // Prefers the bound client's ad container; without one, IMA gets a lazily made FrameLayout
        // so ads can still load with no visible UI.
        Log.d(TAG, "getAdViewGroup: " + _adViewProvider);
        if (_adViewProvider != null) {
            return _adViewProvider.getAdViewGroup();
        } else {
            if (_adViewGroup == null) {
                _adViewGroup = new FrameLayout(this);
            }
            return _adViewGroup;
        }
    }

    @NonNull
    @Override
    public List<AdOverlayInfo> getAdOverlayInfos() {
        // Overlay information comes only from the bound client; without one an empty immutable
        // list is returned.
        if (_adViewProvider != null) {
            return _adViewProvider.getAdOverlayInfos();
        }
        return Collections.emptyList();
    }

    /*********************************************************
    AdEvent.AdEventListener Implementation
     *********************************************************/
    @Override
    public void onAdEvent(AdEvent adEvent) {
        // _adPlaying changes only when the event actually flips it, so repeated events do not
        // republish the state; other event types are ignored.
        Log.d(TAG, "onAdEvent: " + adEvent.getType().name());
        switch (adEvent.getType()) {
            case COMPLETED:
            case CONTENT_RESUME_REQUESTED:
                if (_adPlaying) {
                    _adPlaying = false;
                    updatePlaybackState();
                }
                break;
            case STARTED:
            case CONTENT_PAUSE_REQUESTED:
                if (!_adPlaying) {
                    _adPlaying = true;
                    updatePlaybackState();
                }
                break;
        }
    }

    public MediaSessionCompat.Token getMediaToken() {
        // Same result as LocalBinder.getMediaToken; null only before onCreate has built the
        // session.
        if (_mediaSession != null) {
            return _mediaSession.getSessionToken();
        }
        return null;
    }

    @Nullable
    MediaFeatureProvider.MediaLogger getMediaLogger() {
        // Package-level access to the logger taken from the MediaFeatureProvider in onCreate; null
        // when the application is not one.
        return _mediaLogger;
    }

    /**
     * Starts or continues playback. When nothing is playing, or the stream differs by
     * AudioStreamInfo.equals, the player is reset and a new source prepared; when the same stream
     * is already playing, only playWhenReady is raised.
     */
    private void play(AudioStreamInfo streamInfo, boolean playWhenReady) {
        mediaServiceError = null;
        // Locks are taken before preparing and released by stop, IDLE, a final ENDED and cleanup;
        // WakeLockManager keeps a repeated acquire harmless.
        _wakeLockManager.acquire();

        if (!isPlaying() || !streamInfo.equals(_audioStreamInfo)) {
            _audioStreamInfo = streamInfo;

            // Update the default metadata
            _mediaSession.setMetadata(buildGenericMetadata());

            // initializePlayer also stops the previous playback and releases the old ads loader,
            // which is why a new ImaAdsLoader is built below for each ad stream.
            initializePlayer();
            // Pitch stays at 1.0 while the stream's initial speed is applied, so speech files can
            // play faster without a pitch shift.
            _exoPlayer.setPlayWhenReady(playWhenReady);
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(streamInfo.initialPlaybackSpeed, 1.0f));

            // Audio content type: speech for files, music for streams
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(streamInfo.type == STREAM_TYPE_FILE ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            // Passing true lets ExoPlayer handle audio focus, and noisy handling pauses on
            // headphone removal; onPlayWhenReadyChanged turns both of these into a stop for live
            // streams.
            _exoPlayer.setAudioAttributes(audioAttributes, true);
            _exoPlayer.setHandleAudioBecomingNoisy(true);

            // Ad path: the content source is wrapped in an AdsMediaSource that loads the ad tag
            // through a DataSpec, with this service supplying the loader and the ad views.
            if (streamInfo.adTagUri != null && !streamInfo.adTagUri.isEmpty()) {
                if (_adsLoader == null) {
                    _adsLoader = new ImaAdsLoader.Builder(this).setAdEventListener(this).build();
                }
                if (adsMediaSourceFactory == null) {
                    adsMediaSourceFactory = new DefaultMediaSourceFactory(this)
                            .setLocalAdInsertionComponents(this, this);
                }
                // The loader is bound to the current player before the ads source is set on that
                // player.
                _adsLoader.setPlayer(_exoPlayer);

                Log.d(TAG, "play " + streamInfo.getUri());
                final MediaSource contentMediaSource = buildMediaSource(streamInfo.getUri());
                final AdsMediaSource adsMediaSource = new AdsMediaSource(contentMediaSource, new DataSpec(Uri.parse(
                        streamInfo.adTagUri)),
                        adsId,  adsMediaSourceFactory, _adsLoader, this);
                _exoPlayer.setMediaSource(adsMediaSource);
            } else {
                Log.d(TAG, "play " + streamInfo.getUri());
                _exoPlayer.setMediaSource(buildMediaSource(streamInfo.getUri()));
            }
            // Loading starts here; audio begins once ready only if playWhenReady was set above.
            _exoPlayer.prepare();
        } else if (playWhenReady) {
            _exoPlayer.setPlayWhenReady(true);
        }

        // KEEP THIS BELOW INITIALIZE PLAYER. Otherwise, the call to getPlaybackState() won't
        // reflect what has been set.
        updatePlaybackState();
    }

    /**
     * The player is stopped but kept, and _audioStreamInfo is left in place, so restart can replay
     * the same stream later; the IDLE callback also cancels requests and releases the locks.
     */
    private void stop() {
        mediaServiceError = null;

        // First, cancel any outstanding requests
        cancelRequests();

        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayer.stop();
        }
        updatePlaybackState();
        _wakeLockManager.release();
    }

    /**
     * Keeps the player READY with playWhenReady false, which isPaused detects and
     * updatePlaybackState reports as STATE_PAUSED; locks and buffered data are kept.
     */
    private void pause() {
        mediaServiceError = null;

        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
        }
        updatePlaybackState();
    }

    /**
     * Acts only on a paused player; a stopped or idle one is left alone, and onPlay uses restart
     * for that case.
     */
    private void resume() {
        mediaServiceError = null;

        if (isPaused()) {
            _exoPlayer.setPlayWhenReady(true);
        }
        updatePlaybackState();
    }

    /**
     * Seeking is offered only for a loaded, seekable item while no ad plays; updatePlaybackState
     * adds ACTION_SEEK_TO only when this is true.
     */
    private boolean canSeek() {
        return _exoPlayer != null
                && !_exoPlayer.getCurrentTimeline().isEmpty()
                && !_exoPlayer.isPlayingAd()
                && _exoPlayer.isCurrentMediaItemSeekable();
    }

    /**
     * Publishes REWINDING or FAST_FORWARDING at the target before the player moves, keeping the
     * earlier speed and update time, and then player callbacks replace it; at 60000 ms, seeking to
     * 30000 gives REWINDING.
     */
    private void seekTo(long positionMs) {
        mediaServiceError = null;

        if (_exoPlayer != null) {
            PlaybackStateCompat playbackState = _mediaSession.getController().getPlaybackState();
            if (playbackState != null) {
                final int newState = positionMs < playbackState.getPosition() ?
                        PlaybackStateCompat.STATE_REWINDING : PlaybackStateCompat.STATE_FAST_FORWARDING;
                _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(playbackState)
                        .setState(newState, positionMs, playbackState.getPlaybackSpeed(),
                                playbackState.getLastPositionUpdateTime()).build());
            }
            _exoPlayer.seekTo(positionMs);
        }
    }

    private void setQueue(int currentIndex, List<QueueItem> queueItems, String queueTitle) {
        mediaServiceError = null;

        // A null list means "no queue": playback stops and the queue is cleared.
        if (queueItems == null) {
            if (isPlaying()) {
                stop();
            }
            clearQueue();
            return;
        }

        // While playing, the new queue keeps playback only if its item at currentIndex matches the
        // current stream, either initialUrl against the media URI or getUri against the file URI;
        // with 2 items and currentIndex 3 it stops.
        if (isPlaying()) {
            // Stop if new queue doesn't have the currentIndex OR the currently playing song is NOT in the list.
            if (queueItems.size() > currentIndex) {
                QueueItem currentQueueItem = queueItems.get(currentIndex);
                Uri uriFile = currentQueueItem.getFileUri() != null ? Uri.parse(currentQueueItem.getFileUri()) : null;
                String uriM3u = currentQueueItem.getMediaUri().toString();
                if (_audioStreamInfo == null || !(_audioStreamInfo.initialUrl.equals(uriM3u) || _audioStreamInfo.getUri().equals(uriFile))) {
                    stop();
                }
            } else {
                stop();
            }
        }

        // Session queue ids are list positions 0 to n-1, so ids coming back through
        // onSkipToQueueItem index _queueItems directly and setActiveQueueItemId lines up.
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>(queueItems.size());
        long id = 0;
        for (QueueItem queueItem : queueItems) {
            queue.add(queueItem.toMediaQueueItem(id++));
        }

        _mediaSession.setQueueTitle(queueTitle);
        _mediaSession.setQueue(queue);
        _queueCurrentPosition = currentIndex;
        _queueItems = queueItems;
    }

    private void setQueueAutoAdvance(boolean queueAutoAdvance) {
        mediaServiceError = null;

        _queueAutoAdvance = queueAutoAdvance;
        // apply writes in the background; the value in memory is already updated above, so later
        // decisions do not wait for the write.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putBoolean(PREFS_QUEUE_AUTO_ADVANCE, queueAutoAdvance)
                .apply();
        // Without a stream there are no extras to report, so the state is left alone.
        if (_audioStreamInfo != null) {
            updatePlaybackState();
        }
    }

    private void setQueueTitle(String queueTitle) {
        // No need to set any other state
        _mediaSession.setQueueTitle(queueTitle);
    }

    private void clearQueue() {
        mediaServiceError = null;

        // Drops the session queue and resets the index, so skip actions disappear from the next
        // published state.
        _mediaSession.setQueue(null);
        _queueCurrentPosition = QUEUE_NOT_SET;
        _queueItems = null;
    }

    private boolean playNextInQueue() {
        mediaServiceError = null;

        // Returns false at the last item, so STATE_ENDED falls through to its cleanup; with 5
        // items, position 4 gives false and position 3 moves to 4.
        if (_queueCurrentPosition != QUEUE_NOT_SET && _queueCurrentPosition + 1 < _queueItems.size()) {
            _queueCurrentPosition = _queueCurrentPosition + 1;
            return restart(true);
        }
        return false;
    }

    private void playPreviousInQueue() {
        mediaServiceError = null;

        // Does nothing at index 0; otherwise restart plays the earlier item.
        if (_queueCurrentPosition != QUEUE_NOT_SET && _queueCurrentPosition - 1 >= 0 && _queueItems.size() > 0) {
            _queueCurrentPosition = _queueCurrentPosition - 1;
            restart(true);
        }
    }

    private void playQueueItem(int queueItem) {
        mediaServiceError = null;

        // Works only when a queue is active and the index is in range; the queue title becomes the
        // subtitle and the current speed carries over, falling back to the last requested speed
        // when there is no player.
        if (_queueCurrentPosition != QUEUE_NOT_SET && queueItem >= 0 && queueItem < _queueItems.size()) {
            final CharSequence subtitle = _mediaSession.getController().getQueueTitle();
            final PlaybackParameters parameters = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
            AudioStreamInfo audioStreamInfo = new AudioStreamInfo(_queueItems.get(queueItem), subtitle != null ? subtitle.toString() : null,
                    parameters != null ? Float.valueOf(parameters.speed) : _lastRequestedPlaybackSpeed);
            _queueCurrentPosition = queueItem;
            play(audioStreamInfo, true);
        }
    }

    /**
     * Handles COMMAND_ERROR: files pause so their position is kept, other streams stop, and then
     * the ERROR state replaces whatever pause or stop published.
     */
    private void error(@Nullable String message) {
        if (_audioStreamInfo != null && _audioStreamInfo.type == STREAM_TYPE_FILE) {
            pause();
        } else {
            stop();
        }
        setErrorPlaybackState(message);
    }

    /**
     * Rebuilds the stream to play again. With a queue it uses the current queue item, the queue
     * title and the current speed; without one it reuses the current stream minus its ad tag.
     * Returns false when there is nothing to replay, so callers fall back to the delegate.
     */
    private boolean restart(boolean forcePlay) {
        AudioStreamInfo audioStreamInfo;
        mediaServiceError = null;

        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            final CharSequence subtitle = _mediaSession.getController().getQueueTitle();
            final PlaybackParameters parameters = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
            if (parameters != null) {
                audioStreamInfo = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), subtitle != null ? subtitle.toString() : null,
                        parameters.speed);
            } else {
                audioStreamInfo = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), subtitle != null ? subtitle.toString() : null,
                        _lastRequestedPlaybackSpeed);
            }
        } else if (_audioStreamInfo != null) {
            // Clearing the field makes equals against null fail in play, so the player is rebuilt
            // even if it is still playing.
            audioStreamInfo = _audioStreamInfo.withoutAdTag();
            _audioStreamInfo = null;
        } else {
            return false;
        }
        play(audioStreamInfo, forcePlay);
        return true;
    }

    /**
     * True only in BUFFERING; updatePlaybackState uses it to choose between STATE_BUFFERING and
     * STATE_PLAYING.
     */
    private boolean isBuffering() {
        return _exoPlayer != null
                && _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * True for READY or BUFFERING whatever playWhenReady is, so a paused player counts as playing;
     * isPaused narrows it, and onPlay and onPrepare rely on that.
     */
    private boolean isPlaying() {
        return _exoPlayer != null
                && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    /**
     * READY or BUFFERING with playWhenReady false; a STATE_IDLE or ENDED player is neither playing
     * nor paused.
     */
    private boolean isPaused() {
        return _exoPlayer != null
                && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && !_exoPlayer.getPlayWhenReady();
    }

    /**
     * Non-file streams report -1, so controllers show no position for live audio; with no stream
     * info, the raw player position is used.
     */
    private long getPosition() {
        long position = -1;
        if (_exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == STREAM_TYPE_FILE)) {
            position = _exoPlayer.getCurrentPosition();
        }
        return position;
    }

    /**
     * Speed is 0 unless the player is ready or buffering with playWhenReady on, so the session
     * does not extrapolate the position of a paused or stopped player.
     */
    private float getPlaybackSpeed() {
        float playbackSpeed = 0;
        if (_exoPlayer != null
                && (_exoPlayer.getPlaybackState() == Player.STATE_READY
                || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING)
                && _exoPlayer.getPlayWhenReady()) {
            playbackSpeed = _exoPlayer.getPlaybackParameters().speed;
        }
        return playbackSpeed;
    }

    /**
     * With a player the speed applies at once and any stored request is dropped; without one it is
     * kept for initializePlayer or the next queue item.
     */
    private void setPlaybackSpeed(float playbackSpeed) {
        if (_exoPlayer != null) {
            _lastRequestedPlaybackSpeed = null;
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1.0f));
        } else {
            // If exoplayer is null, playbackspeed will be set for the next instance
            _lastRequestedPlaybackSpeed = playbackSpeed;
        }
    }

    /**
     * Old lookups are cancelled first so a late response for a previous title cannot overwrite
     * newer metadata. The song then goes to album art first if needed, to TuneGenieRequest if a
     * URL is set, or straight to publication; null returns the metadata to the generic stream
     * info.
     */
    private void onNewSong(@Nullable Song song) {
        // Cancel our current requests, if any. We don't need to be fetching old song data
        // if we have more recent requests coming in
        cancelRequests();
        if (song != null) {
            // We should try to get album art link if necessary and link not provided
            if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                getTuneGenieInfo(song);
            } else {
                _songManager.add(song);
                updateMetadata(song);
            }
        } else {
            // Just update the metadata
            updateMetadata(null);
        }
    }

    /**
     * The old lookup is cancelled so only the newest song's lookup can finish and publish.
     */
    private void getTuneGenieInfo(Song song) {
        // Get tune genie info if necessary, canceling any previous request
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    private void updateMetadata(@Nullable Song song) {
        // Song metadata replaces the current metadata wholesale, with download status taken from
        // the stream URI scheme ("file" counts as downloaded) and the media id added when there is
        // one.
        if (song != null) {
            // Generate the metadata based off the song object
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(song.toMediaMetadata())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, ("file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()) ?
                            MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED));
            if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
            }
            _mediaSession.setMetadata(builder.build());
        } else {
            // Revert to generic default metadata based on the current stream info
            _mediaSession.setMetadata(buildGenericMetadata());
        }
    }

    /**
     * Merges the duration into the current metadata, or into generic metadata when none exists;
     * negative values, meaning unknown, are ignored.
     */
    private void setMetadataDuration(long duration) {
        if (duration >= 0) {
            MediaControllerCompat mediaControllerCompat = _mediaSession.getController();
            MediaMetadataCompat mediaMetadata = mediaControllerCompat.getMetadata();
            if (mediaMetadata == null) {
                mediaMetadata = buildGenericMetadata();
            }
            mediaMetadata = new MediaMetadataCompat.Builder(mediaMetadata)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();
            _mediaSession.setMetadata(mediaMetadata);
        }
    }

    /**
     * Metadata shown before any song is known: empty when there is no stream, otherwise the stream
     * name, subtitle or app label, default image and media id.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        if (_audioStreamInfo == null) {
            return new MediaMetadataCompat.Builder().build();
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, ("file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()) ?
                        MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED));
        // With name "Night Mix" and app label "Player", the title is "Night Mix" and the subtitle
        // is the stream subtitle, or "Player" when there is none; with name "Player", the title is
        // "Player" and the subtitle is set only when the stream has one.
        String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        // If we have a stream name that is different from the application name,
        // that will be our main title. The subtitle is the station provided one or
        // just the app name
        if (!_audioStreamInfo.name.equals(appName)) {
            builder
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _audioStreamInfo.name )
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                            _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                            _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
        } else {
            // Our name is the same as the application, only put the app name as the title. If
            // the station gave us a subtitle, it will be the subtitle.
            builder
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, appName);
            if (_audioStreamInfo.subtitle != null) {
                builder
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle);
            }
        }
        if (_audioStreamInfo.defaultImageUrl != null && !_audioStreamInfo.defaultImageUrl.isEmpty()) {
            metadataBuilderSetArtLink(builder, _audioStreamInfo.defaultImageUrl);
        }
        if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        return builder.build();
    }

    /**
     * Builds and publishes the session playback state from the player and service fields; almost
     * every command and player callback ends here.
     */
    private void updatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();

        // Before any stream there are no extras or state, only the delegate's actions, or none
        // when there is no delegate.
        if (_audioStreamInfo == null) {
            // Nothing playing. Just set to our supported actions and report no state
            builder.setActions((_mediaSessionDelegate != null ? _mediaSessionDelegate.getSupportedActions() : 0))
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0);
            _mediaSession.setPlaybackState(builder.build());
        } else {
            // Add our extras
            Bundle extras = new Bundle(6);
            // These extras keys are what clients read for queue, URI, streaming, ad and error
            // status alongside the standard state.
            extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
            extras.putInt("queuePosition", _queueCurrentPosition);
            extras.putString("originalUri", _audioStreamInfo.initialUrl);
            extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
            final boolean isStreaming = !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme());
            extras.putBoolean("isStreaming", isStreaming);
            extras.putBoolean("isAdPlaying", _adPlaying);

            // A player error wins over mediaServiceError, so an ended live stream's error shows
            // only when the player reports none.
            ExoPlaybackException playbackException = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
            if (playbackException != null) {
                Log.d(TAG, "Got playback error.", playbackException);
                extras.putParcelable("error",
                        wrapPlaybackError(playbackException, _audioStreamInfo,
                                _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
            } else if (mediaServiceError != null) {
                Log.d(TAG, "Got media service error: " + mediaServiceError);
                extras.putParcelable("error", mediaServiceError);
            }

            builder.setExtras(extras);

            // Skip actions appear only with an active queue, and seeking only when canSeek agrees
            // at the moment of publishing.
            long playbackActions = BASE_PLAYBACK_ACTIONS;
            if (_mediaSessionDelegate != null) {
                playbackActions |= _mediaSessionDelegate.getSupportedActions();
            }
            if (_queueCurrentPosition != QUEUE_NOT_SET) {
                playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
                builder.setActiveQueueItemId(_queueCurrentPosition);
            }
            if (canSeek()) {
                playbackActions |= PlaybackStateCompat.ACTION_SEEK_TO;
            }
            builder.setActions(playbackActions);

            // PLAYING or BUFFERING needs playWhenReady on and no suppression; otherwise PAUSED
            // needs playWhenReady off, so a suppressed player with playWhenReady on is reported as
            // STOPPED.
            if (isPlaying() && _exoPlayer.getPlayWhenReady() && _exoPlayer.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                builder.setState((isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING),
                        getPosition(), getPlaybackSpeed());
            } else {
                builder.setState((isPaused() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED),
                        getPosition(), getPlaybackSpeed());
            }
            if (_exoPlayer != null) {
                builder.setBufferedPosition(_exoPlayer.getBufferedPosition());
            }

            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.addCustomActions(builder);
            }

            final PlaybackStateCompat playbackState = builder.build();
            _mediaSession.setPlaybackState(playbackState);

            // Playing, buffering and paused states keep the notification shown; stopping it is
            // left to onUnbind and cleanup.
            switch (playbackState.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_PAUSED:
                    _mediaNotificationManager.startNotification();
                    break;
            }
        }
    }

    /**
     * Publishes STATE_ERROR with an unknown position and the app error code. Compared with
     * updatePlaybackState it omits the seek action, the buffered position and mediaServiceError,
     * adds the stream extras only when a stream exists, and leaves the notification alone.
     */
    private void setErrorPlaybackState(@Nullable String errorMessage) {
        // Add our extras
        Bundle extras = new Bundle(6);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        extras.putInt("queuePosition", _queueCurrentPosition);
        if (_audioStreamInfo != null) {
            extras.putString("originalUri", _audioStreamInfo.initialUrl);
            extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
            extras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
            extras.putBoolean("isAdPlaying", _adPlaying);
        }

        ExoPlaybackException playbackException = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
        if (playbackException != null) {
            Log.d(TAG, "Got playback error.", playbackException);
            extras.putParcelable("error",
                    wrapPlaybackError(playbackException, _audioStreamInfo,
                            _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
        }

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setExtras(extras);
        long playbackActions = BASE_PLAYBACK_ACTIONS;
        if (_mediaSessionDelegate != null) {
            playbackActions |= _mediaSessionDelegate.getSupportedActions();
        }
        if (_queueCurrentPosition != QUEUE_NOT_SET) {
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            builder.setActiveQueueItemId(_queueCurrentPosition);
        }
        builder.setActions(playbackActions)
                .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, getPlaybackSpeed())
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);
        if (_mediaSessionDelegate != null) {
            _mediaSessionDelegate.addCustomActions(builder);
        }

        final PlaybackStateCompat playbackState = builder.build();
        _mediaSession.setPlaybackState(playbackState);
    }

    /**
     * Volley does not deliver responses for cancelled requests, and the fields are nulled, so
     * neither lookup can publish afterwards; for TuneGenieRequest only the request stored at that
     * moment is cancelled.
     */
    private void cancelRequests() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
            _albumArtLinkRequest = null;
        }
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
            _tuneGenieRequest = null;
        }
    }

    /**
     * Shared by onTaskRemoved and onDestroy. The companion is told before it is unbound, and the
     * session is deactivated before release so controllers see it go inactive.
     */
    private void cleanup() {
        cancelRequests();
        if (_mediaCompanionService != null) {
            _mediaCompanionService.onMediaServiceDestroyed(this);
            _mediaCompanionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
            _companionServiceConnection = null;
        }
        _mediaSession.setActive(false);
        _mediaSession.release();
        releasePlayer();

        _wakeLockManager.release();
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
    }

    /**
     * Sets the callback, points the session activity at the app's launch intent, and activates the
     * session so controllers can find it.
     */
    private void createMediaSession() {
        _mediaSession = new MediaSessionCompat(this, TAG);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());

        Intent showMainActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (showMainActivity != null) {
            showMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
            // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
            PendingIntent sessionActivityIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    showMainActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            _mediaSession.setSessionActivity(sessionActivityIntent);
        }
        _mediaSession.setActive(true);
    }

    /**
     * Maps session controller commands to service methods; requests that need catalog lookups go
     * to _mediaSessionDelegate and are dropped when none is set.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPrepare() {
            Log.d(TAG, "onPrepare");
            // Prepares without starting through restart(false), and asks the delegate to prepare
            // something only when there is no stream or queue item to restart.
            if (!isPlaying()) {
                boolean success = restart(false);
                if (!success && _mediaSessionDelegate != null) {
                    _mediaSessionDelegate.onPrepareAnything();
                }
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            Log.d(TAG, "onPrepareFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPrepareFromUri: " + uri);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPrepareFromUri(uri, extras);
            }
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
            // A paused player resumes and a playing one is left alone; otherwise the current
            // stream or queue item restarts, and with nothing to restart the delegate chooses what
            // to play.
            if (isPlaying()) {
                if (isPaused()) {
                    resume();
                }
            } else {
                boolean success = restart(true);
                if (!success && _mediaSessionDelegate != null) {
                    _mediaSessionDelegate.onPlayAnything();
                }
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
            // Only files really pause; live streams stop so they restart fresh on the next play.
            if (_audioStreamInfo != null && _audioStreamInfo.type == STREAM_TYPE_FILE) {
                pause();
            } else {
                stop();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            // Same as pause, so a stop request on a file keeps its position and the player stays
            // paused.
            onPause();
        }

        @Override
        public void onSeekTo(long pos) {
            seekTo(pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            Log.d(TAG, "onPlayFromSearch: " + query);
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPlayFromUri: " + uri);
            // Play from Uri always resets the queue
            clearQueue();
            // The queue is cleared before the delegate runs, and the URI is played directly with
            // its extras only when the delegate does not claim it.
            boolean handled = false;
            if (_mediaSessionDelegate != null) {
                handled = _mediaSessionDelegate.onPlayFromUri(uri, extras);
            }
            if (!handled) {
                play(new AudioStreamInfo(uri, extras), true);
            }
        }

        @Override
        public void onSkipToNext() {
            playNextInQueue();
        }

        @Override
        public void onSkipToPrevious() {
            playPreviousInQueue();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // Queue ids are list positions assigned in setQueue, so the cast to int indexes
            // _queueItems.
            playQueueItem((int) id);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            Log.d(TAG, "onCommand: " + command);
            // Unknown commands are ignored; every case but COMMAND_RESTART and COMMAND_ERROR reads
            // extras without a null check, so callers must send extras with them.
            switch (command) {
                case "com.quavaren.media.service.COMMAND_RESTART":
                    restart(true);
                    break;
                case "com.quavaren.media.service.COMMAND_SET_QUEUE":
                    try {
                        // The class loader is set so QueueItem parcelables can be unmarshalled; a
                        // bad parcel throws BadParcelableException before setQueue runs.
                        extras.setClassLoader(QueueItem.class.getClassLoader());
                        List<QueueItem> queueItems = extras.getParcelableArrayList("queue");
                        setQueue(extras.getInt("currentIndex"), queueItems,
                                extras.getString("queueTitle"));
                    } catch (BadParcelableException e) {
                        SentryLogcatAdapter.w(TAG, "badParcelableException for set queue", e);
                        // The caller sees the failure as result code -1, when it gave a receiver.
                        if (cb != null) {
                            cb.send(-1, null);
                        }
                    }
                    break;
                case "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE":
                    setQueueTitle(extras.getString("queueTitle"));
                    break;
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF":
                    setQueueAutoAdvance(false);
                    break;
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON":
                    setQueueAutoAdvance(true);
                    break;
                case "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED":
                    // A missing playbackSpeed key means normal speed, 1.0.
                    setPlaybackSpeed(extras.getFloat("playbackSpeed", 1.0F));
                    break;
                case "com.quavaren.media.service.COMMAND_ERROR":
                    error(extras != null ? extras.getString("message") : null);
                    break;
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onCustomAction(action, extras);
            }
        }
    }

    // Holds a partial wake lock and a wifi lock while playing
    private class WakeLockManager {
        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        /**
         * Built in onCreate from the application context; a partial wake lock keeps the CPU
         * running with the screen off, and the wifi lock keeps the wifi radio active for
         * streaming.
         */
        WakeLockManager() {
            final Context context = getApplicationContext();
            _powerLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            _wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        /**
         * isHeld checks keep each reference-counted lock acquired at most once, so a single
         * release frees it however many times play ran.
         */
        void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    // Releases the ads loader and clears the ad playing flag
    private void releaseAdsLoader() {
        if (_adsLoader != null) {
            // The loader is detached from the player before it is released.
            _adsLoader.setPlayer(null);
            _adsLoader.release();
            _adsLoader = null;
        }
        _adPlaying = false;
    }

    private void releasePlayer() {
        // The ads loader goes first, because it is bound to the player that is released next.
        releaseAdsLoader();
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
    }

    /**
     * Internal method used to initialize the ExoPlayer
     */
    private void initializePlayer() {
        // A new player gets the pending speed and this service as its listener only once, at
        // creation.
        if (_exoPlayer == null) {
            ExoPlayer.Builder builder = new ExoPlayer.Builder(this);

            _exoPlayer = builder.build();

            if (_lastRequestedPlaybackSpeed != null) {
                _exoPlayer.setPlaybackParameters(new PlaybackParameters(_lastRequestedPlaybackSpeed, 1.0f));
                _lastRequestedPlaybackSpeed = null;
            }
            _exoPlayer.addListener(this);
        }
        // Runs even for an existing player, so play can set a new source on a stopped player and
        // each ad stream gets a new loader.
        _exoPlayer.stop();
        releaseAdsLoader();
    }

    // This method builds the MediaSource we need to put into the Player
    private MediaSource buildMediaSource(Uri uri) {
        // Pick the data source factory based on the last path segment
        String path = uri.getLastPathSegment();
        final DataSource.Factory dataSourceFactory;
        // Playlist-looking paths use the playlist factory; a null segment also goes to the check,
        // and its result decides the factory.
        if (PlaylistHttpDataSource.inferIsPlaylist(path)) {
            dataSourceFactory = _playlistDataSourceFactory;
        } else {
            dataSourceFactory = _mediaDataSourceFactory;
        }

        final MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

        // HLS when the URI type says so, otherwise progressive; constant bitrate seeking lets
        // streams without seek tables still be seeked by estimating the offset from the bitrate.
        if (path != null && Util.inferContentType(uri) == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            return new ProgressiveMediaSource.Factory(dataSourceFactory,
                    new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                    .createMediaSource(mediaItem);
        }
    }

    private void buildDataSourceFactory() {
        // Both factories wrap the same OkHttp factory; DefaultDataSource reads file, asset and
        // content URIs locally and sends http(s) URIs upstream.
        final OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(_okHttpClient)
                .setUserAgent(_userAgent);
        _mediaDataSourceFactory = new DefaultDataSource.Factory(this, okHttpDataSourceFactory);
        _playlistDataSourceFactory = new DefaultDataSource.Factory(this,
                new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, okHttpDataSourceFactory));
    }

    private void initializeCompanionService(final MediaCompanionApplication mediaCompanionApplication) {
        // When the companion connects it is registered as a metadata source if it provides
        // metadata, then told it is bound; on disconnect the listener is removed so no metadata
        // arrives from a dead binder.
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected mediaCompanionService");
                _mediaCompanionService = ((MediaCompanionService.MediaCompanionBinder)service).getCompanionService();
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider) _mediaCompanionService).setMetadataListener(MediaService.this);
                }
                _mediaCompanionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected mediaCompanionService");
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider) _mediaCompanionService).setMetadataListener(null);
                }
                _mediaCompanionService = null;
            }
        };
        // Bound with BIND_AUTO_CREATE so the companion starts if needed; cleanup unbinds it.
        bindService(mediaCompanionApplication.getMediaCompanionIntent(), _companionServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initializeVolley() {
        // Don't reinitialize the request queue!
        if (_requestQueue == null) {
            // An application-provided queue is shared with the app; otherwise the service builds
            // its own OkHttp-backed queue.
            if (getApplication() instanceof VolleyProvider) {
                //Getting the request queue
                _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
            } else {
                _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
            }
        }
    }

    /**
     * One link is written under the art, album art and display icon keys so any reader of the
     * metadata finds the image.
     */
    private static void metadataBuilderSetArtLink(MediaMetadataCompat.Builder builder, String link) {
        builder
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, link)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, link)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, link);
    }

    @SuppressWarnings("WeakerAccess")
    private static MediaServiceError wrapPlaybackError(ExoPlaybackException playbackException, AudioStreamInfo audioStreamInfo, MediaServiceError.NetworkSnapshot networkSnapshot) {
        final MediaServiceError error;
        // Builds the error parcel for the error extra: a type prefix, the URI when known, and the
        // cause. For HTTP source errors the failing request's URI is used, which can be a segment
        // or playlist entry rather than the stream URI.
        switch (playbackException.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                IOException sourceException = playbackException.getSourceException();
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException)sourceException;
                    error = new MediaServiceError("Source Error: " + httpDataSourceException.dataSpec.uri, httpDataSourceException, networkSnapshot);
                } else if (audioStreamInfo != null) {
                    error = new MediaServiceError("Source Error: " + audioStreamInfo.getUri(), sourceException, networkSnapshot);
                } else {
                    error = new MediaServiceError("Source Error", sourceException, networkSnapshot);
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                if (audioStreamInfo != null) {
                    error = new MediaServiceError("Renderer Error: " + audioStreamInfo.getUri(), playbackException.getRendererException(), networkSnapshot);
                } else {
                    error = new MediaServiceError("Renderer Error", playbackException.getRendererException(), networkSnapshot);
                }
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                if (audioStreamInfo != null) {
                    error = new MediaServiceError("Unexpected Error: " + audioStreamInfo.getUri(), playbackException.getUnexpectedException(), networkSnapshot);
                } else {
                    error = new MediaServiceError("Unexpected Error", playbackException.getUnexpectedException(), networkSnapshot);
                }
                break;
            default:
                if (audioStreamInfo != null) {
                    error = new MediaServiceError("Unknown Error: " + audioStreamInfo.getUri(), playbackException, networkSnapshot);
                } else {
                    error = new MediaServiceError("Unknown Error", playbackException, networkSnapshot);
                }
                break;
        }
        return error;
    }

    /**
     * Two-step lookup: first the tuneGenieUrl for the current track; if it matches the song, the
     * info link is set and artwork may be fetched in a second request. Every path that does not
     * start a second request ends in finish, which publishes the song.
     */
    private class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final Song _song;
        private JsonObjectRequest _request;
        private boolean _isFirstRequest = true;
        TuneGenieRequest(Song song) {
            _song = song;
            // With an empty URL no request exists and add finishes at once, publishing the song
            // unchanged.
            if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                _request = new JsonObjectRequest(Request.Method.GET, _audioStreamInfo.tuneGenieUrl, null,
                        this, this);
            } else {
                _request = null;
            }
        }

        void add() {
            if (_request != null) {
                _requestQueue.add(_request);
            } else {
                finish();
            }
        }

        /**
         * Cancels whichever request is stored at that time, the track lookup or the artwork
         * lookup.
         */
        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            SentryLogcatAdapter.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Both requests share these listeners, so the flag tells the first response from
                // the artwork response.
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    JSONObject metaObject = response.getJSONObject("meta");
                    String tuneGenieBaseUrl = metaObject.getString("base_url");
                    JSONArray responseArray = response.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);
                    String tuneGenieArtist = responseObject.getString("artist").toLowerCase(Locale.US);
                    String tuneGenieTitle = responseObject.getString("song").toLowerCase(Locale.US);
                    String songArtist = _song.getArtistName().toLowerCase(Locale.US);
                    String songTitle = _song.getTitle().toLowerCase(Locale.US);
                    // Case-insensitive containment on either field; an artist of "the band"
                    // matches a song artist of "band", and an empty song artist or title always
                    // matches.
                    if (tuneGenieArtist.contains(songArtist) || tuneGenieTitle.contains(songTitle)) {
                        // Set the info link before requesting the image
                        _song.setInfoLink(tuneGenieBaseUrl + "/mx" + responseObject.getString("songlink"));
                        // Do we have to get the image from tune genie?
                        if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // The artwork request reuses the encoded query of tuneGenieUrl and
                            // adds the sslg and aslg values from the match.
                            Uri.Builder uriBuilder = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon();
                            Uri reqUri = Uri.parse(_audioStreamInfo.tuneGenieUrl);
                            String encoded = reqUri.getEncodedQuery();
                            Uri imageUri = uriBuilder
                                    .encodedQuery(encoded)
                                    .appendQueryParameter("sslg", responseObject.getString("sslg"))
                                    .appendQueryParameter("aslg", responseObject.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET, imageUri.toString(), null,
                                    this, this);
                            _requestQueue.add(_request);
                            // finish is deferred to the artwork response or its error.
                            return;
                        }
                    }
                } else {
                    JSONObject responseObject = response.getJSONObject("response");
                    String art = responseObject.getString("artwork");
                    // Only values starting with "http", which covers https, replace the image
                    // link; anything else keeps the earlier link.
                    if (art.startsWith("http")) {
                        _song.setImageLink(art);
                    }
                }
            } catch (JSONException e) {
                SentryLogcatAdapter.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            // Reached after a mismatch, a parse error, a match with no artwork needed, or the
            // artwork response.
            finish();
        }

        /**
         * Clearing the field keeps cancelRequests from cancelling a lookup that already finished.
         */
        private void finish() {
            _songManager.add(_song);
            updateMetadata(_song);
            _tuneGenieRequest = null;
        }
    }

    /**
     * Each connectivity broadcast refreshes the cached snapshot and logs whether the active
     * network has internet capability; getNetworkSnapshot builds one on demand when no broadcast
     * has arrived yet.
     */
    private class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {
        private ConnectivityManager _connectivityManager;
        private MediaServiceError.NetworkSnapshot networkSnapshot;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            if (_connectivityManager != null) {
                networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                Log.d(TAG, "New Network Snapshot from Broadcast: " + networkSnapshot);
                boolean connected = false;
                // Counts as connected only when an active network exists and has the INTERNET
                // capability.
                final Network activeNetwork = _connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    final NetworkCapabilities nc = _connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (nc != null) {
                        connected = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }
                }
                SentryLogcatAdapter.w(TAG, "CONNECTIVITY ACTION - " + (connected ? "connected" : "disconnected"));
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object obj = extras.get(key);
                        SentryLogcatAdapter.w(TAG, "key [" + key + "]: " + obj);
                    }
                } else {
                    SentryLogcatAdapter.w(TAG, "no extras");
                }
            }
        }

        /**
         * Returns the last snapshot taken; it is built here only if none exists yet, and after
         * that it changes only through broadcasts.
         */
        MediaServiceError.NetworkSnapshot getNetworkSnapshot() {
            if (networkSnapshot == null) {
                if (_connectivityManager == null) {
                    _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                }
                if (_connectivityManager != null) {
                    networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                    Log.d(TAG, "New Network Snapshot: " + networkSnapshot);
                }
            }
            return networkSnapshot;
        }
    }
}
