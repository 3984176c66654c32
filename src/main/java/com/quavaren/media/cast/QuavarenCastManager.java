package com.quavaren.media.cast;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

/**
 * The process's one cast manager, created on first use.
 */
public class QuavarenCastManager extends VideoCastManager {

    private static QuavarenCastManager _instance;

    public static synchronized QuavarenCastManager getInstance() {
        if (_instance == null) {
            _instance = new QuavarenCastManager();
        }
        return _instance;
    }
}
