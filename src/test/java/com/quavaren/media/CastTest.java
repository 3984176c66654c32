/*
 * Casting tests with an Application that implements QuavarenCastApplication. Connecting the shared
 * QuavarenCastManager moves a podcast to the receiver with its metadata and position, and releases
 * the local player. Remote pause and play appear as the service's state broadcasts, and a new
 * podcast goes to the receiver. Disconnecting resumes locally at the receiver's position. The
 * remaining tests cover an ADTS stream, a downloaded file, a service created while casting, and a
 * Triton stream.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.quavaren.media.cast.QuavarenCastApplication;
import com.quavaren.media.cast.QuavarenCastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@Config(application = CastTest.CastApplication.class)
public class CastTest extends MediaServiceTestBase {

    /** The app's part: its Application asks for casting. */
    public static class CastApplication extends Application implements QuavarenCastApplication {
    }

    static final String OTHER = "http://podcasts.example/other.mp3";

    final QuavarenCastManager receiver = QuavarenCastManager.getInstance();

    @After
    public void disconnectReceiver() {
        receiver.disconnect();
    }

    @Test
    public void castingMovesPlaybackToTheReceiverAndBackAtItsPosition() throws Exception {
        MediaPlayer[] player = playPodcast(PODCAST, 600000);
        idleFor(5000);
        receiver.connect();
        MediaInfo media = receiver.getRemoteMediaInformation();
        assertEquals(PODCAST, media.getContentId());
        assertEquals("Show", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        JSONObject customData = media.getCustomData();
        assertEquals(PODCAST, customData.getString("streamUrl"));
        assertEquals("PODCAST", customData.getString("streamType"));
        // The podcast played locally for 5000 ms before connecting, so the receiver starts at that
        // position or later.
        assertTrue(receiver.getCurrentMediaPosition() >= 5000);
        // The local player is released once the receiver takes over.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
        idle();
        assertEquals("PLAYING", lastAction());

        receiver.pause();
        idle();
        assertEquals("PAUSED", lastAction());
        receiver.play();
        idle();
        assertEquals("PLAYING", lastAction());

        // While connected, a newly requested podcast goes straight to the receiver.
        playPodcast(OTHER, 600000);
        assertEquals(OTHER, receiver.getRemoteMediaInformation().getContentId());
        idleFor(3000);
        receiver.disconnect();
        idleFor(200);
        assertEquals("PLAYING", lastAction());
        // After 3000 ms on the receiver, disconnecting resumes OTHER locally from at least that
        // position.
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals(OTHER, service.getStreamUrl());
    }

    @Test
    public void adtsStreamIsCastFromItsDataUri() throws Exception {
        try (LocalServer server = new LocalServer()) {
            playAdts(server, "Artist - Song");
            await("PLAYING");
            receiver.connect();
            // The receiver is given the stream's http address.
            assertEquals("http://radio.example/adts", receiver.getRemoteMediaInformation().getContentId());
        }
    }

    @Test
    public void fileMediaPlaysTheFileAndCastsTheRemoteUri() throws Exception {
        String file = "file:///sdcard/episode.mp3";
        addMedia(file, 60000);
        MediaService.playFile(app, Uri.parse(file), PODCAST, "Show", null);
        startRecorded();
        idleFor(200);
        // The local player opens the file, while the receiver gets the remote PODCAST link passed
        // beside it.
        assertEquals(file, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
        receiver.connect();
        assertEquals(PODCAST, receiver.getRemoteMediaInformation().getContentId());
    }

    @Test
    public void newServiceReadsItsStreamFromTheReceiver() {
        playPodcast(PODCAST, 600000);
        receiver.connect();
        // The new service instance gets no play request. It reports PODCAST and playing because it
        // reads them from the still-connected receiver.
        controller.destroy();
        controller = Robolectric.buildService(MediaService.class).create();
        service = controller.get();
        assertEquals(PODCAST, service.getStreamUrl());
        assertEquals(MediaService.StreamType.PODCAST, service.getStreamType());
        assertTrue(service.isPlaying());
    }

    @Test
    public void tritonStationDisconnectsTheReceiver() {
        playPodcast(PODCAST, 600000);
        receiver.connect();
        // Starting a Triton station while casting disconnects the receiver and plays locally.
        MediaService.playTritonStream(app, "b", "a", "s", "c", 7, "Triton", null, null);
        startRecorded();
        assertFalse(receiver.isConnected());
        assertEquals("PLAYING", lastAction());
    }
}
