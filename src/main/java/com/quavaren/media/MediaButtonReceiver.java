/*
 * Forwards media button broadcasts to the MediaService set through the static setter, and drops
 * them while none is set.
 */
package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media button presses and hands their key events to the running MediaService.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    /**
     * Static, so that every receiver instance the system creates for a broadcast reaches the same
     * service.
     */
    private static MediaService _mediaService;

    public static void setMediaService(MediaService mediaService) {
        _mediaService = mediaService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && _mediaService != null) {
            _mediaService.handleMediaKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
    }
}
