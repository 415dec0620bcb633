/*
 * Holds one song's artist, title and station, parsed from a stream's metadata text, plus image and
 * info links that are filled in later through the setters. createFromMetadata splits the raw text
 * into artist and title. toMediaMetadata turns the song into the metadata a media session shows,
 * and it adds the artwork keys only once an image link has been set.
 */
package com.quavaren.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

/**
 * A song heard on a station: its artist and title, the station it was heard on, and the links
 * that the lookups find for it.
 */
public class Song {
    private final String _artistName;
    private final String _title;
    private final String _stationId;
    private final String _stationName;
    /**
     * These stay null until a lookup sets them, and they are the only mutable fields.
     */
    private String _imageLink;
    private String _infoLink;

    public Song(String artistName, String title, String stationId, String stationName) {
        // A null name becomes empty and surrounding spaces are trimmed, so the parts split from
        // "Artist - Title" carry no leftover spaces.
        _artistName = artistName != null ? artistName.trim() : "";
        _title = title != null ? title.trim() : "";
        _stationId = stationId;
        _stationName = stationName;
    }

    /**
     * Splits stream metadata such as "Artist - Title" on the delimiter. With artistFirst false
     * the first part is the title. Text without the delimiter is all title.
     */
    public static Song createFromMetadata(String metadata, String stationId, String stationName,
                                          String delimiter, boolean artistFirst) {
        // A null or empty delimiter falls back to " - ", the same default that AudioStreamInfo
        // gives its metadataDelimiter.
        if (TextUtils.isEmpty(delimiter)) {
            delimiter = " - ";
        }
        // Only the first occurrence splits the text: "A - B - C" with artistFirst true gives
        // artist "A" and title "B - C".
        int index = metadata.indexOf(delimiter);
        if (index < 0) {
            return new Song("", metadata, stationId, stationName);
        }
        String first = metadata.substring(0, index);
        String second = metadata.substring(index + delimiter.length());
        return artistFirst ? new Song(first, second, stationId, stationName)
                : new Song(second, first, stationId, stationName);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public MediaMetadataCompat toMediaMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _artistName);
        // Without an image link the three artwork keys are left out rather than set to an empty
        // value.
        if (!TextUtils.isEmpty(_imageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _imageLink)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, _imageLink)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, _imageLink);
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "Song[" + _artistName + " - " + _title + ", station=" + _stationName
                + ", image=" + _imageLink + ", info=" + _infoLink + "]";
    }
}
