package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.MediaService;

/**
 * The service an app extends to work beside MediaService, which binds it when created and tells
 * it when it is destroyed.
 */
public abstract class MediaCompanionService extends Service {

    private final MediaCompanionBinder _binder = new MediaCompanionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    public abstract void onBoundToMediaService(MediaService mediaService);

    public abstract void onMediaServiceDestroyed(MediaService mediaService);

    public class MediaCompanionBinder extends Binder {
        public MediaCompanionService getCompanionService() {
            return MediaCompanionService.this;
        }
    }
}
