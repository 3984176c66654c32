/*
 * Stand-in for the Cast Companion Library, which no registry serves: the callbacks that
 * com.quavaren.media.MediaService receives from VideoCastManager.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

/**
 * Declares only some callbacks; the library's interface has more, such as onDeviceSelected and
 * onCastDeviceDetected.
 */
public interface VideoCastConsumer {

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationConnectionFailed(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onApplicationDisconnected(int errorCode);

    void onApplicationStopFailed(int errorCode);

    void onRemoteMediaPlayerMetadataUpdated();

    void onRemoteMediaPlayerStatusUpdated();

    void onMediaLoadResult(int statusCode);

    void onConnected();

    void onDisconnected();

    void onConnectionFailed(ConnectionResult result);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onReconnectionStatusChanged(int status);
}
