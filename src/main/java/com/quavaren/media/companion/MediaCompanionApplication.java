package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by an app's Application whose companion service the media service binds to.
 */
public interface MediaCompanionApplication {
    /** The intent that binds the app's MediaCompanionService. */
    Intent getMediaCompanionIntent();
}
