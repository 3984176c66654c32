/*
 * Sends MediaService its static commands (stop, initialize-only play, restart, error) and checks
 * two views of each outcome: the action names of the broadcasts the service sends, and the state
 * held by its media session.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;

import java.util.Arrays;

public class CommandsTest extends MediaServiceTestBase {

    /**
     * A new controller on the service's session token is built on every call, so each read shows
     * the session as it is at that moment.
     */
    PlaybackStateCompat playbackState() throws Exception {
        return new MediaControllerCompat(app, service.getSessionToken()).getPlaybackState();
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        playPodcast(PODCAST, 60000);
        MediaService.stop(app);
        startRecorded();
        assertEquals("STOPPED", lastAction());
        assertFalse(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState().getState());
    }

    @Test
    public void initializeRecordsTheStreamAndRestartPlaysIt() {
        addMedia(PODCAST, 60000);
        // Initialize-only keeps the podcast URL for a later restart. The service answers with a
        // single STOPPED action and is not playing, yet it reports that it can restart.
        Intent initialize = new MediaService.PlayStreamCommandBuilder(app, Uri.parse(PODCAST), "Show")
                .setCaptureMetadata(false).setStreamType(MediaService.StreamType.PODCAST)
                .setInitializeOnly(true).build();
        start(initialize);
        assertEquals(Arrays.asList("STOPPED"), actions());
        assertFalse(service.isPlaying());
        assertTrue(service.canRestart());

        MediaService.restart(app);
        startRecorded();
        idleFor(200);
        // Restart plays the URL kept by the initialize command. After 200 ms of idling, the
        // sequence goes on from STOPPED through BUFFERING to PLAYING.
        assertEquals(Arrays.asList("STOPPED", "BUFFERING", "PLAYING"), actions());
        assertEquals(PODCAST, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
    }

    @Test
    public void errorLeavesTheSessionInErrorWithTheMessage() throws Exception {
        playPodcast(PODCAST, 60000);
        MediaService.error(app, "Stream gone");
        startRecorded();
        // An error pauses rather than stops: the broadcast says PAUSED, while the session shows
        // STATE_ERROR with the given message.
        assertEquals("PAUSED", lastAction());
        assertEquals(PlaybackStateCompat.STATE_ERROR, playbackState().getState());
        assertEquals("Stream gone", playbackState().getErrorMessage());
    }
}
