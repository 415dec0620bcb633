package com.quavaren.media.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for MediaService, as Android would: creates it, starts it with an intent,
 * binds to it, and gives a client's controller on its session. Shared by the tests and the example.
 */
public class ServiceHost {
    public static final String EXTRA_AUDIO_STREAM_INFO = MediaService.EXTRA_AUDIO_STREAM_INFO;

    public final ServiceController<MediaService> controller;
    public final MediaService service;
    public final MediaService.LocalBinder binder;
    public final MediaControllerCompat mediaController;

    public ServiceHost(Intent startIntent) {
        controller = Robolectric.buildService(MediaService.class, startIntent).create();
        service = controller.get();
        if (startIntent != null) {
            controller.startCommand(0, 1);
        }
        binder = (MediaService.LocalBinder) service.onBind(new Intent(service, MediaService.class));
        mediaController = new MediaControllerCompat(service, binder.getMediaToken());
    }

    /** Delivers the intents sent with startService (or startForegroundService), as Android would. */
    public void deliverStarts() {
        Intent intent;
        int startId = 2;
        while ((intent = shadowOf(service.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, startId++);
        }
    }

    /** The ACTION_VIEW intent that plays a URI with its stream-info bundle. */
    public static Intent view(Uri uri, Bundle streamInfo) {
        return new Intent(Intent.ACTION_VIEW, uri).putExtra(EXTRA_AUDIO_STREAM_INFO, streamInfo);
    }

    public int state() {
        PlaybackStateCompat state = mediaController.getPlaybackState();
        return state != null ? state.getState() : -1;
    }

    /**
     * Advances the main looper's clock in 100 ms steps, with a short real pause for ExoPlayer's
     * own threads, until the condition holds or the real time runs out.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A PCM WAV (8 kHz, mono, 16-bit) of a tone, which ExoPlayer plays without a codec. */
    public static byte[] wav(double seconds) {
        int samples = (int) (8000 * seconds);
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        return buffer.array();
    }

    /** Writes wav(seconds) to the file. */
    public static File writeWav(File file, double seconds) throws IOException {
        Files.write(file.toPath(), wav(seconds));
        return file;
    }
}
