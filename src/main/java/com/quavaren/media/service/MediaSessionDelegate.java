package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Handed in by a bound client through LocalBinder.setMediaSessionDelegate: it adds its actions to
 * the playback state and takes the session requests that the service cannot serve itself.
 */
public interface MediaSessionDelegate {
    /** PlaybackStateCompat.ACTION_ flags added to the service's own. */
    long getSupportedActions();

    void addCustomActions(PlaybackStateCompat.Builder builder);

    /** Prepare requested with nothing to restart. */
    void onPrepareAnything();

    /** Play requested with nothing to restart. */
    void onPlayAnything();

    void onPrepareFromMediaId(String mediaId, Bundle extras);

    void onPrepareFromSearch(String query, Bundle extras);

    void onPrepareFromUri(Uri uri, Bundle extras);

    void onPlayFromMediaId(String mediaId, Bundle extras);

    void onPlayFromSearch(String query, Bundle extras);

    /** @return true when the delegate took the URI; otherwise the service plays it. */
    boolean onPlayFromUri(Uri uri, Bundle extras);

    void onCustomAction(String action, Bundle extras);
}
