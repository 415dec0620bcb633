package com.quavaren.media.service;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of the session service for tests: Robolectric's MediaController is a double that
 * does not hear its MediaSession, so these shadows (named in robolectric.properties) hand a
 * session's metadata to the controllers of its token, as Android does.
 */
public class SessionLink {
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
    private static final List<MediaController> CONTROLLERS = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession _session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            METADATA.put(_session.getSessionToken(), metadata);
            for (MediaController controller : new ArrayList<>(CONTROLLERS)) {
                if (controller.getSessionToken().equals(_session.getSessionToken())) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            METADATA.clear();
            CONTROLLERS.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController _controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            CONTROLLERS.add(_controller);
            setMetadata(METADATA.get(token));
        }
    }
}
