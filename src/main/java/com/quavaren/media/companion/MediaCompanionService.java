package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.service.MediaService;

/**
 * The base of an app's companion service. The media service binds to it and tells it when it is
 * bound and when it is destroyed. A companion that is also a MetadataProvider sets the session's
 * metadata.
 */
public abstract class MediaCompanionService extends Service {
    private final MediaCompanionBinder _binder = new MediaCompanionBinder();

    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);
}
