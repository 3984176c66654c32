package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by an app's Application to have MediaService bind the app's companion service.
 */
public interface MediaCompanionApplication {

    /**
     * Names the app's MediaCompanionService.
     */
    Intent getMediaCompanionIntent();
}
