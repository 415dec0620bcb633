/*
 * Collects everything the media service needs to start one item: what to show, which URL to load,
 * how to split stream metadata, and whether to fetch ads, artwork and now-playing data. One
 * constructor reads a URI and its bundle of KEY_ options, and another fills the fields from a
 * queue item. A private copy constructor backs withoutAdTag. Every field is final, and equals and
 * hashCode cover all of them, so two infos are equal only when every setting matches.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * What to play and how: built from an ACTION_VIEW intent's data and its
 * MediaService.EXTRA_AUDIO_STREAM_INFO bundle (or playFromUri's extras), or from a queue item.
 * The bundle's keys are the KEY_ constants below.
 */
public class AudioStreamInfo {
    /**
     * These are the bundle keys. Each key that is missing takes the default that the URI
     * constructor gives it.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_SUBTITLE = "subtitle";
    /** A MediaService.StreamType; without it, a file URI is a file and anything else a stream. */
    public static final String KEY_TYPE = "type";
    public static final String KEY_MEDIA_ID = "mediaId";
    public static final String KEY_DEFAULT_IMAGE_URL = "defaultImageUrl";
    public static final String KEY_TUNE_GENIE_URL = "tuneGenieUrl";
    public static final String KEY_AD_TAG_URI = "adTagUri";
    public static final String KEY_METADATA_DELIMITER = "metadataDelimiter";
    public static final String KEY_ARTIST_FIRST_IN_METADATA = "artistFirstInMetadata";
    public static final String KEY_CAPTURE_METADATA = "captureMetadata";
    public static final String KEY_LOAD_ALBUM_ART = "loadAlbumArt";
    public static final String KEY_PLAYBACK_SPEED = "playbackSpeed";

    public final String id;
    @NonNull
    public final String name;
    public final String subtitle;
    @MediaService.StreamType
    public final int type;
    /** The URL as given: a playlist URL stays one. */
    public final String initialUrl;
    public final String remoteUrl;
    public final String mediaId;
    public final String defaultImageUrl;
    public final String tuneGenieUrl;
    public final String adTagUri;
    public final String metadataDelimiter;
    public final boolean isArtistFirstInMetadata;
    public final boolean shouldCaptureMetadata;
    public final boolean shouldLoadAlbumArt;
    public final float initialPlaybackSpeed;
    // A queue item's downloaded file, played instead of the remote URL
    private final String _fileUrl;

    /**
     * Only the URI is required. A null bundle reads as empty, so every field takes its default.
     */
    public AudioStreamInfo(@NonNull Uri uri, @Nullable Bundle info) {
        if (info == null) {
            info = Bundle.EMPTY;
        }
        id = info.getString(KEY_ID);
        // The name falls back to empty because it is @NonNull, and equals compares it without a
        // null check.
        name = info.getString(KEY_NAME, "");
        subtitle = info.getString(KEY_SUBTITLE);
        // A URI whose scheme is "file" in any case, with no type given, becomes STREAM_TYPE_FILE.
        // An http URL becomes STREAM_TYPE_LIVE.
        type = info.getInt(KEY_TYPE, "file".equalsIgnoreCase(uri.getScheme())
                ? MediaService.STREAM_TYPE_FILE : MediaService.STREAM_TYPE_LIVE);
        initialUrl = uri.toString();
        // An info built from a URI has no local file, so the remote URL is the URL that was given.
        remoteUrl = initialUrl;
        mediaId = info.getString(KEY_MEDIA_ID);
        defaultImageUrl = info.getString(KEY_DEFAULT_IMAGE_URL);
        tuneGenieUrl = info.getString(KEY_TUNE_GENIE_URL);
        adTagUri = info.getString(KEY_AD_TAG_URI);
        // Metadata defaults: " - " separates the parts, with the artist first. Capture and album
        // art stay off unless the bundle turns them on, and the speed defaults to 1f.
        metadataDelimiter = info.getString(KEY_METADATA_DELIMITER, " - ");
        isArtistFirstInMetadata = info.getBoolean(KEY_ARTIST_FIRST_IN_METADATA, true);
        shouldCaptureMetadata = info.getBoolean(KEY_CAPTURE_METADATA);
        shouldLoadAlbumArt = info.getBoolean(KEY_LOAD_ALBUM_ART);
        initialPlaybackSpeed = info.getFloat(KEY_PLAYBACK_SPEED, 1f);
        _fileUrl = null;
    }

    /** A queue item plays as a file, named by its title, with the queue title as subtitle. */
    public AudioStreamInfo(@NonNull QueueItem queueItem, @Nullable String subtitle, @Nullable Float playbackSpeed) {
        id = queueItem.getMediaId();
        name = queueItem.getTitle() != null ? queueItem.getTitle() : "";
        this.subtitle = subtitle;
        // Queue items always play as files, and their metadata is never captured, so the delimiter
        // fields only hold neutral values.
        type = MediaService.STREAM_TYPE_FILE;
        initialUrl = queueItem.getMediaUri().toString();
        remoteUrl = initialUrl;
        mediaId = queueItem.getMediaId();
        defaultImageUrl = queueItem.getImageUrl();
        tuneGenieUrl = null;
        adTagUri = null;
        metadataDelimiter = " - ";
        isArtistFirstInMetadata = true;
        shouldCaptureMetadata = false;
        shouldLoadAlbumArt = false;
        // A null speed means normal speed, 1f.
        initialPlaybackSpeed = playbackSpeed != null ? playbackSpeed : 1f;
        // When this is null, getUri plays the remote URL instead.
        _fileUrl = queueItem.getFileUri();
    }

    /**
     * Copies every field except the ad tag, which the caller supplies.
     */
    private AudioStreamInfo(AudioStreamInfo other, String adTagUri) {
        id = other.id;
        name = other.name;
        subtitle = other.subtitle;
        type = other.type;
        initialUrl = other.initialUrl;
        remoteUrl = other.remoteUrl;
        mediaId = other.mediaId;
        defaultImageUrl = other.defaultImageUrl;
        tuneGenieUrl = other.tuneGenieUrl;
        this.adTagUri = adTagUri;
        metadataDelimiter = other.metadataDelimiter;
        isArtistFirstInMetadata = other.isArtistFirstInMetadata;
        shouldCaptureMetadata = other.shouldCaptureMetadata;
        shouldLoadAlbumArt = other.shouldLoadAlbumArt;
        initialPlaybackSpeed = other.initialPlaybackSpeed;
        _fileUrl = other._fileUrl;
    }

    /** The local file when there is one, else the remote URI. */
    public Uri getUri() {
        // A queue item with a file URL plays that file. An info built from a URI always plays
        // remoteUrl, because its file URL is null.
        return Uri.parse(_fileUrl != null ? _fileUrl : remoteUrl);
    }

    public AudioStreamInfo withoutAdTag() {
        // Returns a new info that matches this one except for a null adTagUri. This info is left
        // unchanged.
        return new AudioStreamInfo(this, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioStreamInfo)) {
            return false;
        }
        AudioStreamInfo that = (AudioStreamInfo) o;
        // Float.compare treats NaN as equal to itself, unlike ==. The name uses plain equals
        // because it is never null.
        return type == that.type
                && isArtistFirstInMetadata == that.isArtistFirstInMetadata
                && shouldCaptureMetadata == that.shouldCaptureMetadata
                && shouldLoadAlbumArt == that.shouldLoadAlbumArt
                && Float.compare(initialPlaybackSpeed, that.initialPlaybackSpeed) == 0
                && Objects.equals(id, that.id)
                && name.equals(that.name)
                && Objects.equals(subtitle, that.subtitle)
                && Objects.equals(initialUrl, that.initialUrl)
                && Objects.equals(remoteUrl, that.remoteUrl)
                && Objects.equals(mediaId, that.mediaId)
                && Objects.equals(defaultImageUrl, that.defaultImageUrl)
                && Objects.equals(tuneGenieUrl, that.tuneGenieUrl)
                && Objects.equals(adTagUri, that.adTagUri)
                && Objects.equals(metadataDelimiter, that.metadataDelimiter)
                && Objects.equals(_fileUrl, that._fileUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal infos always give equal hashes.
        return Objects.hash(id, name, subtitle, type, initialUrl, remoteUrl, mediaId, defaultImageUrl,
                tuneGenieUrl, adTagUri, metadataDelimiter, isArtistFirstInMetadata, shouldCaptureMetadata,
                shouldLoadAlbumArt, initialPlaybackSpeed, _fileUrl);
    }
}
