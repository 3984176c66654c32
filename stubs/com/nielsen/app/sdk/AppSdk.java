/*
 * Stand-in for the Nielsen App SDK, which no registry serves: the measurement service is not
 * reached; each call that com.quavaren.media.MediaService makes is logged under this class's tag.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {

    private static final String TAG = AppSdk.class.getSimpleName();

    public AppSdk(Context context, JSONObject appInfo, Object notifier) {
        Log.d(TAG, "created: " + appInfo);
    }

    public void play(JSONObject channelInfo) {
        Log.d(TAG, "play: " + channelInfo);
    }

    public void loadMetadata(JSONObject metadata) {
        Log.d(TAG, "loadMetadata: " + metadata);
    }

    public void setPlayheadPosition(long position) {
        Log.d(TAG, "setPlayheadPosition: " + position);
    }

    public void stop() {
        Log.d(TAG, "stop");
    }

    public void close() {
        Log.d(TAG, "close");
    }
}
