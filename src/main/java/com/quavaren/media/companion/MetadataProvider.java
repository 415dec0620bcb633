package com.quavaren.media.companion;

/**
 * A companion that provides now-playing metadata to the media service.
 */
public interface MetadataProvider {
    /** The listener to hand new metadata to; null when the media service goes. */
    void setMetadataListener(MetadataListener metadataListener);
}
