/*
 * Plays a podcast through a one-line M3U playlist from LocalServer, then binds MediaService. The
 * test checks that the bound instance reports the resolved entry URL next to the playlist's URL,
 * the stream type, the playback state and the duration, and that setVolume reaches the
 * MediaPlayer.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;

public class BoundServiceTest extends MediaServiceTestBase {

    @Test
    public void boundServiceAnswersWhatIsPlaying() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The playlist's only entry is PODCAST, so the stream URL is PODCAST while the
            // original URL stays the playlist's.
            server.answer("/feed.m3u", "audio/x-mpegurl", PODCAST + "\n");
            MediaPlayer[] player = addMedia(PODCAST, 60000);
            MediaService.playPodcast(app, Uri.parse(server.url("/feed.m3u")), "Show");
            startRecorded();
            MediaService bound = ((MediaService.LocalBinder) service.onBind(new Intent(app, MediaService.class)))
                    .getService();
            await("PLAYING");
            idleFor(10);

            assertEquals(PODCAST, bound.getStreamUrl());
            assertEquals(server.url("/feed.m3u"), bound.getOriginalStreamUrl());
            assertEquals(MediaService.StreamType.PODCAST, bound.getStreamType());
            assertTrue(bound.isPlaying());
            assertFalse(bound.isPaused());
            assertFalse(bound.isBuffering());
            assertTrue(bound.canRestart());
            assertEquals(60000, bound.getDuration());
            bound.setVolume(.5f);
            // player[0] is the MediaPlayer that addMedia prepared for PODCAST.
            assertEquals(.5f, shadowOf(player[0]).getLeftVolume(), 0);
        }
    }
}
