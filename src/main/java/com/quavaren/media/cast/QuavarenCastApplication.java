package com.quavaren.media.cast;

/**
 * Implemented by an app's Application to have MediaService cast through QuavarenCastManager.
 */
public interface QuavarenCastApplication {
}
