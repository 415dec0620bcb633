/*
 * Holds the five strings that describe one queue entry, fixed at construction, and turns them into
 * a MediaSessionCompat.QueueItem for the session queue. The media URI is kept as a string and
 * parsed only when asked for. The downloaded file travels in the description's extras under
 * EXTRA_FILE_URI rather than in a field of its own. Parceling writes the strings in one fixed
 * order, and the Parcel constructor reads them back in that same order.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;

/**
 * An item of the queue that a client sets with COMMAND_SET_QUEUE: what it plays, where from
 * (and from which local file once downloaded), and how it is shown.
 */
public class QueueItem implements Parcelable {
    /** The description extra that holds the downloaded file, when there is one. */
    public static final String EXTRA_FILE_URI = "fileUri";

    private final String _mediaId;
    private final String _title;
    private final String _mediaUri;
    private final String _fileUri;
    private final String _imageUrl;

    public QueueItem(String mediaId, String title, String mediaUri, @Nullable String fileUri, @Nullable String imageUrl) {
        _mediaId = mediaId;
        _title = title;
        _mediaUri = mediaUri;
        _fileUri = fileUri;
        _imageUrl = imageUrl;
    }

    /**
     * Reads mediaId, title, mediaUri, fileUri and imageUrl in the order writeToParcel writes them,
     * so the two must change together or fields come back swapped.
     */
    protected QueueItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getMediaId() {
        return _mediaId;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Parses the stored string on every call, so each call returns a new Uri.
     */
    public Uri getMediaUri() {
        return Uri.parse(_mediaUri);
    }

    /** The local file's URI, or null when the item is not downloaded. */
    @Nullable
    public String getFileUri() {
        return _fileUri;
    }

    @Nullable
    public String getImageUrl() {
        return _imageUrl;
    }

    /**
     * The given id becomes the session's queue id. The extras always carry EXTRA_FILE_URI, with a
     * null value for an item that is not downloaded. The icon URI is set only when an image URL
     * exists.
     */
    public MediaSessionCompat.QueueItem toMediaQueueItem(long id) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_FILE_URI, _fileUri);
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(_mediaId)
                .setTitle(_title)
                .setMediaUri(getMediaUri())
                .setIconUri(_imageUrl != null ? Uri.parse(_imageUrl) : null)
                .setExtras(extras)
                .build();
        return new MediaSessionCompat.QueueItem(description, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_mediaId);
        dest.writeString(_title);
        dest.writeString(_mediaUri);
        dest.writeString(_fileUri);
        dest.writeString(_imageUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Rebuilds items from a Parcel through the protected constructor, which is what lets QueueItem
     * arrays and lists cross a Bundle or Binder.
     */
    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel in) {
            return new QueueItem(in);
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };
}
