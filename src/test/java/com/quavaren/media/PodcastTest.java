/*
 * Tests podcast and file playback through the static calls an app makes: each records a
 * startService intent that startRecorded hands to the service and then idles the looper.
 * Robolectric's MediaPlayer stands for the audio, so looper time decides when media prepares and
 * ends.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

public class PodcastTest extends MediaServiceTestBase {

    @Test
    public void podcastPlaysPausesResumesSeeksAndCompletes() {
        addMedia(PODCAST, 60000);
        MediaService.playPodcast(app, Uri.parse(PODCAST), "Show");
        startRecorded();
        // Only BUFFERING so far, because addMedia's media prepares 100 ms later on the looper
        // clock.
        assertEquals(Arrays.asList("BUFFERING"), actions());
        idleFor(200);
        assertEquals(Arrays.asList("BUFFERING", "PLAYING"), actions());
        assertEquals(PODCAST, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
        assertTrue(service.isPlaying());

        MediaService.pause(app);
        startRecorded();
        assertEquals("PAUSED", actions().get(2));
        MediaService.resume(app);
        startRecorded();
        assertEquals("PLAYING", actions().get(3));

        // From 30 s into the 60 s media, 31 s of looper time passes the end and brings a completed
        // stop.
        service.seekTo(30000);
        idle();
        assertTrue(service.getCurrentPosition() >= 30000);
        idleFor(31000);
        Intent stopped = last("STOPPED");
        assertTrue(stopped.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false));
    }

    @Test
    public void fileThatCannotBeOpenedStopsWithAnErrorAndCanBeTriedAgain() {
        String file = "file:///sdcard/missing.mp3";
        // Robolectric's MediaPlayer throws this exception whenever this source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file), new IOException("no such file"));
        // The second attempt shows the failed start leaves the service able to take the same
        // command again, with the same error stop.
        for (int attempt = 0; attempt < 2; attempt++) {
            broadcasts.clear();
            MediaService.playFile(app, Uri.parse(file), null, "Show", null);
            startRecorded();
            assertEquals("STOPPED", lastAction());
            assertTrue(last("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
            assertFalse(service.isPlaying());
        }
    }
}
