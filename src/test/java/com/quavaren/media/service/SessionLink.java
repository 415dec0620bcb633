/*
 * Keeps three static tables shared by every session and controller in the process: each token's
 * last metadata, every controller built, and each token's session callback stub plus values read
 * back by key. The callback is recorded when the session's token is read, so a controller's
 * forwarded calls reach it only after that. The Resetter empties all three tables between tests.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of the session service for tests: Robolectric's MediaController is a double that
 * does not hear its MediaSession, so these shadows (named in robolectric.properties) hand a
 * session's metadata to the controllers of its token, and their controls, commands and queue
 * title to the session, as Android does.
 */
public class SessionLink {
    /**
     * Lets a controller built after setMetadata start with the session's current metadata.
     */
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
    private static final List<MediaController> CONTROLLERS = new ArrayList<>();
    // Each token's session callback and queue title, as the session service holds them
    private static final Map<Object, Object> HELD = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession _session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            METADATA.put(_session.getSessionToken(), metadata);
            // Iterates a copy, so a listener that builds a controller does not change the list
            // mid-loop.
            for (MediaController controller : new ArrayList<>(CONTROLLERS)) {
                if (controller.getSessionToken().equals(_session.getSessionToken())) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }

        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = ReflectionHelpers.getField(_session, "mSessionToken");
            // Recorded on every read, so the controller proxy can reach this token's callback
            // stub.
            HELD.put(token, ReflectionHelpers.getField(_session, "mCbStub"));
            return token;
        }

        @Implementation
        protected void setQueueTitle(CharSequence title) {
            // Keyed by token and controller method name, so the proxy answers getQueueTitle with
            // this value instead of asking the real binder.
            HELD.put(Arrays.asList(getSessionToken(), "getQueueTitle"), title);
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            METADATA.clear();
            CONTROLLERS.clear();
            HELD.clear();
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
            // Null when the session has not set metadata yet.
            setMetadata(METADATA.get(token));
            // Controls and commands reach the session's callback: play(pkg) calls onPlay(pkg, pid, uid)
            ISessionController binder = ReflectionHelpers.getField(_controller, "mSessionBinder");
            ReflectionHelpers.setField(_controller, "mSessionBinder", Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {ISessionController.class}, (p, m, a) -> {
                // For example play becomes onPlay, sendCommand becomes onCommand and
                // skipToQueueItem becomes onSkipToTrack.
                String n = "on" + m.getName().replace("skipToQueueItem", "SkipToTrack").replaceFirst("^send", "");
                for (Method c : ISessionCallback.class.getMethods()) {
                    // Matched by name ignoring case and by two extra parameters; zeros fill those
                    // two just after the first argument.
                    if (c.getName().equalsIgnoreCase(n) && c.getParameterCount() == a.length + 2) {
                        List<Object> args = new ArrayList<>(Arrays.asList(a));
                        args.addAll(1, Arrays.asList(0, 0));
                        return c.invoke(HELD.get(token), args.toArray());
                    }
                }
                Object key = Arrays.asList(token, m.getName());
                // Calls with no callback counterpart return a stored value such as the queue
                // title, else go to the binder the controller was built with.
                return HELD.containsKey(key) ? HELD.get(key) : m.invoke(binder, a);
            }));
        }
    }
}
