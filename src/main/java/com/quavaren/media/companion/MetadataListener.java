package com.quavaren.media.companion;

/**
 * Receives now-playing metadata from a MetadataProvider.
 */
public interface MetadataListener {
    /**
     * @param mainMetaData the title
     * @param secondaryMetaData the subtitle and artist; null shows the app's name
     * @param imageUrl the artwork; null shows the stream's default image
     */
    void onNewMetadata(String mainMetaData, String secondaryMetaData, String imageUrl);
}
