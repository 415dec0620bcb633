/*
 * Shows and maintains the media playback notification for MediaService, keeping it in step with
 * the media session and turning its buttons into transport commands. startNotification reads the
 * current metadata and playback state from the session controller, registers a controller callback
 * and a non-exported broadcast receiver, and promotes the service to the foreground;
 * stopNotification undoes those steps. While started, the callback rebuilds the notification on
 * each metadata or playback change, leaving the foreground when playback is inactive and
 * re-entering it when active. Button taps arrive as broadcasts in onReceive and are forwarded to
 * the session's transport controls. Artwork comes from a resource or the shared image cache, and a
 * background Picasso load reposts the notification when a missing bitmap arrives.
 */
package com.quavaren.media.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quavaren.exomediaservice.R;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.volley.QuavaRenVolley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.sentry.android.core.SentryLogcatAdapter;

class MediaNotificationManager extends BroadcastReceiver {
    // Service used extensively as a Context
    private final MediaService _mediaService;

    // Utility objects
    private final Picasso _picasso;

    // MediaController and info relies on the metadata, playing status, and session token.
    private MediaMetadataCompat _mediaMetadata;
    private PlaybackStateCompat _playbackState;
    private MediaSessionCompat.Token _sessionToken;
    private MediaServiceController _mediaController;
    private MediaServiceController.TransportControls _transportControls;

    // Notification data and its constants.
    private boolean _started = false;
    /**
     * Set by stopNotification and cleared at the end of every startNotification, so the first
     * start call after a stop posts nothing and only the following start call shows the
     * notification again.
     */
    private boolean _didStop = false;
    /**
     * True when the service went foreground with the basic notification because metadata or
     * playback state was missing; it lets a later startNotification retry the full notification
     * even though _started is already true.
     */
    private boolean _forcedForeground = false;
    /**
     * One ID is shared by startForeground, notify and cancel, so the foreground notification,
     * later updates and the removal all address the same entry.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * The three broadcast PendingIntents share this request code but stay distinct because their
     * intent actions differ.
     */
    private static final int REQUEST_CODE = 112;
    /**
     * These actions must match both the IntentFilter built in startNotification and the switch in
     * onReceive; a new action needs an entry in both.
     */
    private static final String ACTION_PAUSE = "com.quavaren.media.service.NOTIFICATION_PAUSE";
    private static final String ACTION_PLAY = "com.quavaren.media.service.NOTIFICATION_PLAY";
    private static final String ACTION_STOP = "com.quavaren.media.service.NOTIFICATION_STOP";
    private static final String ACTION_CLOSE = "com.quavaren.media.service.NOTIFICATION_CLOSE";
    private static final String ACTION_NEXT = "com.quavaren.media.service.NOTIFICATION_NEXT";
    private static final String ACTION_PREVIOUS = "com.quavaren.media.service.NOTIFICATION_PREVIOUS";
    private final NotificationManagerCompat _notificationManager;
    private final PendingIntent _pauseIntent;
    private final PendingIntent _playIntent;
    private final PendingIntent _stopIntent;
    private final int _notificationColor;
    private final String _channelId;

    private final int _smallIconResource;

    // Pending artwork load for the notification.
    private Target _picassoTarget;

    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    // Keeps the notification in sync with the media session.
    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            // Fetches the service's current token and, if it differs, rebuilds the controller so
            // later updates and transport commands go to the new session.
            updateSessionToken();
        }

        @Override
        public void onPlaybackStateChanged(@Nullable final PlaybackStateCompat state) {
            _playbackState = state;
            // A null state is treated as STATE_NONE, which counts as not playing.
            int stateNum = _playbackState != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
            // Buffering and connecting count as playing so short stalls keep the service in the
            // foreground instead of dropping it.
            final boolean playing = stateNum == PlaybackStateCompat.STATE_PLAYING
                    || stateNum == PlaybackStateCompat.STATE_BUFFERING
                    || stateNum == PlaybackStateCompat.STATE_CONNECTING;

            if (!playing) {
                Log.d(TAG, "STOP FOREGROUND ***************************");
                // Passing false leaves the notification on screen; it is then reposted below with
                // notify so the paused state is shown.
                _mediaService.stopForeground(false);
            }
            // Null when metadata or playback state is missing; then nothing is posted, though a
            // non-playing state has already left the foreground above.
            final Notification notification = createNotification();
            if (notification != null) {
                if (playing) {
                    Log.d(TAG, "START FOREGROUND ***************************");
                    // startForeground with the same ID both updates the visible notification and
                    // restores foreground status.
                    tryStartForeground(notification);
                } else {
                    try {
                        // Posting can throw SecurityException; it is logged and passed to the
                        // media logger when one exists instead of crashing the callback.
                        _notificationManager.notify(NOTIFICATION_ID, notification);
                    } catch (SecurityException ex) {
                        SentryLogcatAdapter.w(TAG, "Failed to show media notification.", ex);
                        MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                        if (logger != null) {
                            logger.onHandledException(new Exception("Failed to show media notification.", ex));
                        }
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            _mediaMetadata = metadata;
            // Only reposts; foreground status is left to onPlaybackStateChanged, though
            // createNotification itself may call stopForeground when not started.
            Notification notification = createNotification();
            if (notification != null) {
                try {
                    _notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (SecurityException ex) {
                    SentryLogcatAdapter.w(TAG, "Failed to show media notification.", ex);
                    MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                    if (logger != null) {
                        logger.onHandledException(new Exception("Failed to show media notification.", ex));
                    }
                }
            }
        }
    };

    public MediaNotificationManager(@NonNull MediaService service,
                                 @NonNull Picasso picasso) {
        _mediaService = service;
        _picasso = picasso;

        // Get the channel ID
        _channelId = service.getString(R.string.mediaplayer_notification_channel_id);

        // Builds the controller and transport controls first, since startNotification and
        // onReceive use them without a null check.
        updateSessionToken();

        _notificationColor = Color.DKGRAY;
        _smallIconResource = R.drawable.ic_notification_playing;
        _notificationManager = NotificationManagerCompat.from(service);
        String pkg = service.getPackageName();
        // setPackage keeps the broadcast inside this app, which the receiver needs because it is
        // registered as not exported; FLAG_CANCEL_CURRENT replaces any earlier intent with the
        // same action and request code.
        _pauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        _playIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        _stopIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancel any notifications still showing.
        _notificationManager.cancelAll();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Intents without an action, and actions not listed below, are ignored.
        if (action != null) {
            //noinspection ConstantConditions
            switch (action) {
                case ACTION_PAUSE:
                    _transportControls.pause();
                    break;
                case ACTION_PLAY:
                    _transportControls.play();
                    break;
                case ACTION_STOP:
                    _transportControls.stop();
                    break;
                case ACTION_CLOSE:
                    _transportControls.stop();
                    // Close also tears the notification down, which unregisters this receiver
                    // until the next start.
                    stopNotification();
                    break;
                case ACTION_NEXT:
                    _transportControls.skipToNext();
                    break;
                case ACTION_PREVIOUS:
                    _transportControls.skipToPrevious();
                    break;
            }
        }
    }

    private void tryStartForeground(Notification notification) {
        // From API 31 the media playback type is passed and a start from the background can throw;
        // that is reported and the service then stays out of the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                _mediaService.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } catch (ForegroundServiceStartNotAllowedException ex) {
                Log.d(TAG, "Failed to start media service from background.", ex);
                MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                if (logger != null) {
                    logger.onHandledException(new Exception("Failed to start MediaService from background.", ex));
                }
            }
        } else {
            _mediaService.startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated. Without metadata or playback state, a basic foreground
     * notification is shown instead.
     */
    public void startNotification() {
        // A full notification already posted makes repeat calls a no-op, while a forced basic
        // notification is retried on each call.
        if (!_started || _forcedForeground) {
            if (!_didStop) {
                // Snapshots the current session data so the first notification can be built before
                // any callback fires.
                _mediaMetadata = _mediaController.getMetadata();
                _playbackState = _mediaController.getPlaybackState();

                // _started is still false here, so setNotificationPlaybackState calls
                // stopForeground(true) during this build before tryStartForeground promotes the
                // service again below.
                Notification notification = createNotification();
                if (notification != null) {
                    // The callback and receiver are registered only on this path; the basic path
                    // registers neither, so its notification changes only through a later
                    // startNotification.
                    _mediaController.registerCallback(_mediaControllerCallback);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_PAUSE);
                    filter.addAction(ACTION_PLAY);
                    filter.addAction(ACTION_STOP);
                    filter.addAction(ACTION_CLOSE);
                    filter.addAction(ACTION_NEXT);
                    filter.addAction(ACTION_PREVIOUS);

                    ContextCompat.registerReceiver(_mediaService, this, filter,ContextCompat.RECEIVER_NOT_EXPORTED);

                    Log.d(TAG, "START FOREGROUND ***************************");
                    tryStartForeground(notification);
                    _started = true;
                    _forcedForeground = false;
                }
                else {
                    // Fallback when metadata or playback state is null: a title-only notification
                    // keeps the service in the foreground until a later start call succeeds.
                    Notification foreground = createForegroundNotification();
                    Log.d(TAG, "START FOREGROUND NOT PLAYING *************");
                    tryStartForeground(foreground);
                    _started = true;
                    _forcedForeground = true;
                }
            }
        }
        _didStop = false;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        Log.d(TAG, "stopNotification started = "+_started);
        // Only a started manager is torn down; repeated calls do nothing.
        if (_started) {
            _started = false;
            _didStop = true;
            _mediaController.unregisterCallback(_mediaControllerCallback);
            // A late bitmap must not post the notification again; the next start loads it anew.
            if (_picassoTarget != null) {
                // A cancelled load never reposts, so the notification cannot reappear after this
                // stop.
                _picasso.cancelRequest(_picassoTarget);
                _picassoTarget = null;
            }
            // cancel runs before unregisterReceiver so an exception from an unregistered receiver,
            // as after a basic-notification start, cannot skip it.
            try {
                _notificationManager.cancel(NOTIFICATION_ID);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            // Passing true also removes the foreground notification.
            _mediaService.stopForeground(true);
        }
    }

    private PendingIntent createContentIntent() {
        Intent openUI = _mediaService.getPackageManager()
                .getLaunchIntentForPackage(_mediaService.getPackageName());
        // With no launcher activity for this package the method returns null and the notification
        // opens nothing when tapped.
        if (openUI != null) {
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing instance to the front instead of stacking another.
            openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(_mediaService.getApplicationContext(), REQUEST_CODE,
                    openUI, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }

    @NonNull
    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        // The title is the app label as shown by the package manager.
        String app = _mediaService.getPackageManager()
                        .getApplicationLabel(_mediaService.getApplicationInfo()).toString();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);
        notificationBuilder.setStyle(
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(_sessionToken))
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(app);
        return notificationBuilder.build();
    }

    @Nullable
    private Notification createNotification() {
        // Both values are required; callers treat null as "do not post" or fall back to
        // createForegroundNotification.
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every build; re-creating a channel with the same ID is allowed and does
            // not reset settings the user changed.
            createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService, _channelId);
        // This must be the first and only action, because setShowActionsInCompactView(0) below
        // picks action index 0 for the collapsed view.
        addPlayPauseStopAction(notificationBuilder);
        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        // Drops the load for older metadata so its bitmap cannot post over this newer
        // notification.
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
            _picassoTarget = null;
        }

        Bitmap art = null;
        String artUrlToLoad = null;
        if (description.getIconUri() != null) {
            Uri iconUri = description.getIconUri();
            // Handles URIs whose last segment is a numeric resource ID, for example a last segment
            // of 2131230822 decoded from this app's resources; a named last segment throws
            // NumberFormatException and falls back to the launcher icon.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(iconUri.getScheme())
                    && iconUri.getLastPathSegment() != null) {
                try {
                    int resId = Integer.parseInt(iconUri.getLastPathSegment());
                    art = BitmapFactory.decodeResource(_mediaService.getResources(), resId);
                } catch (NumberFormatException ex) {
                    SentryLogcatAdapter.w(TAG, "NumberFormatException with Android resource URI: "+iconUri, ex);
                }
            } else {
                String artUrl = iconUri.toString();
                // Looks up the bitmap under the cache key for an unsized CENTER_INSIDE request; on
                // a miss the launcher icon is shown now and the URL is queued for loading.
                art = QuavaRenVolley.getSharedImageCache().getBitmap(QuavaRenVolley.getCacheKey(artUrl, 0, 0,
                        ImageView.ScaleType.CENTER_INSIDE));
                if (art == null) {
                    artUrlToLoad = artUrl;
                }
            }

            if (art == null) {
                art = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
            }
        }
        else {
            art = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);

        }

        // Notification style — the play/pause/stop action goes to the collapsed view.
        notificationBuilder.setStyle(
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(_sessionToken)
                                .setShowActionsInCompactView(0))
                .setColor(_notificationColor)
                .setSmallIcon(_smallIconResource)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setShowWhen(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);
        // Must run after the builder is configured, since it may return early without marking the
        // notification ongoing.
        setNotificationPlaybackState(notificationBuilder);

        // If the artwork wasn't cached, load it and update the notification when it arrives.
        if (artUrlToLoad != null) {
            // The same builder is handed over so the later bitmap is added to this exact
            // notification content and reposted.
            loadImageUrl(artUrlToLoad, notificationBuilder);
        }

        return notificationBuilder.build();
    }

    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {
        final String label;
        final int iconResId;
        final PendingIntent intent;
        // Requires a non-null playback state, which createNotification checks; connecting is not
        // counted as playing here, so that state shows the play button.
        if (_playbackState.getState() == PlaybackState.STATE_PLAYING || _playbackState.getState() == PlaybackState.STATE_BUFFERING) {
            // If the MediaSession is capable of pausing, then use the pause button, else use the stop button.
            boolean notPauseable = (_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) == 0L;
            if (notPauseable) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                iconResId = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            } else {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                iconResId = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            iconResId = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }
        builder.addAction(iconResId, label, intent);
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When not started, as during the first build in startNotification, it drops the
        // foreground and returns without setting ongoing.
        if (_playbackState == null || !_started) {
            Log.d(TAG, "STOP FOREGROUND ***************************");
            _mediaService.stopForeground(true);
            return;
        }
        // Ongoing only while playing or buffering, so a paused notification can be swiped away.
        builder.setOngoing(_playbackState.getState() == PlaybackState.STATE_PLAYING || _playbackState.getState() == PlaybackState.STATE_BUFFERING);
    }

    private void loadImageUrl(final String imageUrl, final NotificationCompat.Builder builder) {
        // Cancels a still-running load so only the newest URL can update the notification.
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
        }

        _picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Cleared first so later cancels do not target a finished request.
                _picassoTarget = null;
                // Only apply the artwork if it still matches the current metadata.
                if (bitmap != null && _mediaMetadata != null && _mediaMetadata.getDescription() != null
                        && imageUrl.equals(_mediaMetadata.getDescription().getIconUri().toString())) {
                    builder.setLargeIcon(bitmap);

                    try {
                        _notificationManager.notify(NOTIFICATION_ID, builder.build());
                    } catch (SecurityException ex) {
                        SentryLogcatAdapter.w(TAG, "Failed to show media notification.", ex);
                        MediaFeatureProvider.MediaLogger logger = _mediaService.getMediaLogger();
                        if (logger != null) {
                            logger.onHandledException(new Exception("Failed to show media notification.", ex));
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On failure the fallback artwork already posted stays in place.
                _picassoTarget = null;
                 SentryLogcatAdapter.w(TAG, "Error loading image bitmap for " + imageUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                /* No-op. */
            }
        };
        // Picasso delivers the result on the main thread through the Target above.
        _picasso.load(imageUrl).into(_picassoTarget);
    }

    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = _mediaService.getMediaToken();
        // Rebuilds only when the token is new or different; an unchanged token keeps the current
        // controller and its callback.
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                // The callback is detached from the old controller so two controllers never drive
                // the same notification.
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaServiceController(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                // Re-registered only while started, matching the registration done in
                // startNotification.
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                // A failed controller creation is only logged; the previous controller and
                // transport controls are kept.
                SentryLogcatAdapter.e(TAG, "Exception getting media controller: "+e.getMessage(), e);
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) _mediaService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String name = _mediaService.getString(R.string.mediaplayer_notification_channel_name);
            String description = _mediaService.getString(R.string.mediaplayer_notification_channel_description);
            // Low importance makes the channel silent; badges are off and the notification is
            // visible on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel =
                    new NotificationChannel(_channelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
