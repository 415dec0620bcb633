/*
 * Keeps one process-wide list of played songs, newest at index 0, and caps it at 50 by dropping
 * the oldest. add and getSongs synchronize on the single instance, so readers never see a
 * half-trimmed list. getInstance does not use its Context argument.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.util.Log;

import com.quavaren.media.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the songs played, newest first, for the life of the process.
 */
public class SongManager {
    private static final String TAG = "SongManager";
    private static final int MAX_SONGS = 50;
    private static SongManager _instance;

    private final List<Song> _songs = new ArrayList<>();

    public static synchronized SongManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SongManager();
        }
        return _instance;
    }

    public synchronized void add(Song song) {
        Log.d(TAG, "add: " + song);
        // Insert at 0 and then trim at index 50. For example, the 51st add makes the size 51, and
        // removing index 50 drops the oldest song and leaves 50.
        _songs.add(0, song);
        if (_songs.size() > MAX_SONGS) {
            _songs.remove(MAX_SONGS);
        }
    }

    /** The songs played, newest first. */
    public synchronized List<Song> getSongs() {
        // Copies under the lock, so later adds do not show in a list a caller already holds.
        return Collections.unmodifiableList(new ArrayList<>(_songs));
    }
}
