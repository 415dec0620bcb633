/*
 * Gives the media service a controller on its own session, reached through the session token. It
 * reads the current metadata and playback state, listens for changes and presses the transport
 * controls. Each getTransportControls call wraps the session's controls in a new TransportControls
 * that holds just the five buttons the notification uses.
 */
package com.quavaren.media.service;

import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * The service's own controller of its media session. MediaControllerCompat is final, so this
 * wraps one and passes on the calls the notification makes.
 */
class MediaServiceController {
    private final MediaControllerCompat _controller;

    MediaServiceController(MediaService mediaService, MediaSessionCompat.Token token) throws RemoteException {
        _controller = new MediaControllerCompat(mediaService, token);
    }

    MediaMetadataCompat getMetadata() {
        // Returns null while the session has no metadata set.
        return _controller.getMetadata();
    }

    PlaybackStateCompat getPlaybackState() {
        return _controller.getPlaybackState();
    }

    /**
     * A callback registered here keeps firing until the same instance is passed to
     * unregisterCallback.
     */
    void registerCallback(MediaControllerCompat.Callback callback) {
        _controller.registerCallback(callback);
    }

    void unregisterCallback(MediaControllerCompat.Callback callback) {
        _controller.unregisterCallback(callback);
    }

    TransportControls getTransportControls() {
        // A new wrapper on each call, which costs little since it holds only one reference.
        return new TransportControls(_controller.getTransportControls());
    }

    /** The session's transport controls that the notification's buttons press. */
    static class TransportControls {
        private final MediaControllerCompat.TransportControls _controls;

        TransportControls(MediaControllerCompat.TransportControls controls) {
            _controls = controls;
        }

        void play() {
            _controls.play();
        }

        void pause() {
            _controls.pause();
        }

        void stop() {
            _controls.stop();
        }

        void skipToNext() {
            _controls.skipToNext();
        }

        void skipToPrevious() {
            _controls.skipToPrevious();
        }
    }
}
