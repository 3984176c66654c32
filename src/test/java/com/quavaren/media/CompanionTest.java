/*
 * Checks the link between MediaService and an app's companion service. The application, found
 * through MediaCompanionApplication, names the companion. The media service binds it when created
 * and reports its destruction, and the companion's calls list records the order of both callbacks.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The test application replaces the default one, so the app context implements
 * MediaCompanionApplication.
 */
@Config(application = CompanionTest.CompanionApplication.class)
public class CompanionTest extends MediaServiceTestBase {

    /** The app's part: its Application names its companion service. */
    public static class CompanionApplication extends Application implements MediaCompanionApplication {
        @Override
        public Intent getMediaCompanionIntent() {
            return new Intent(this, Companion.class);
        }
    }

    public static class Companion extends MediaCompanionService {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onBoundToMediaService(MediaService mediaService) {
            calls.add("bound");
        }

        @Override
        public void onMediaServiceDestroyed(MediaService mediaService) {
            calls.add("destroyed");
        }
    }

    @Test
    public void companionServiceIsBoundAndToldOfTheEnd() {
        Companion companion = Robolectric.buildService(Companion.class).create().get();
        // Robolectric binds nothing by itself. Mapping the companion's component to its own binder
        // lets the bind made by MediaService reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Companion.class),
                companion.onBind(new Intent(app, Companion.class)));
        controller = Robolectric.buildService(MediaService.class).create();
        // The bind result is delivered through the main looper, so calls stays empty until the
        // looper is idled.
        idle();
        assertEquals(Arrays.asList("bound"), companion.calls);
        controller.destroy();
        controller = null;
        assertEquals(Arrays.asList("bound", "destroyed"), companion.calls);
    }
}
