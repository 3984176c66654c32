package com.quavaren.media;

import android.net.Uri;
import android.os.Bundle;

/**
 * Lets the app handle the media session's play requests. Each answers whether it handled the
 * request; MediaService falls back to its own handling when not.
 */
public interface MediaSessionDelegate {

    boolean onPlayFromMediaId(String mediaId, Bundle extras);

    boolean onPlayFromSearch(String query, Bundle extras);

    boolean onPlayFromUri(Uri uri, Bundle extras);
}
