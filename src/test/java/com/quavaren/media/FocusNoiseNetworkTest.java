/*
 * Checks how the service reacts to events from outside the app: audio focus changes, the
 * becoming-noisy broadcast and connectivity changes. Focus changes call the listener of the last
 * focus request directly. Network changes swap the active network before sending
 * CONNECTIVITY_ACTION. Both helpers then idle the main looper.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;

public class FocusNoiseNetworkTest extends MediaServiceTestBase {

    void changeAudioFocus(int focusChange) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // This needs the service to have requested audio focus when playback began.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        idle();
    }

    void changeNetwork(NetworkInfo networkInfo) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void transientFocusLossStopsALiveStreamAndTheGainRestartsIt() {
        playBufferingLiveStream();
        // Earlier broadcasts are cleared, so the first recorded action is the one caused by the
        // focus loss.
        broadcasts.clear();
        changeAudioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Arrays.asList("STOPPED"), actions());
        changeAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
        // Index 1 follows the STOPPED at index 0; the gain restarts the same live URL.
        assertEquals("BUFFERING", actions().get(1));
        assertEquals(LIVE, last("BUFFERING").getStringExtra("com.quavaren.media.STREAM_URL"));
    }

    @Test
    public void duckingLowersTheVolumeUntilTheGain() {
        MediaPlayer player = playPodcast(PODCAST, 60000)[0];
        // A loss that allows ducking lowers the player's volume to 0.1, and regaining focus sets
        // it back to 1.
        changeAudioFocus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(.1f, shadowOf(player).getLeftVolume(), 0);
        changeAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
    }

    @Test
    public void headphonesUnpluggedPauseAPodcast() {
        playPodcast(PODCAST, 60000);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals("PAUSED", lastAction());
    }

    @Test
    public void networkTypeChangeRestartsALiveStream() throws Exception {
        try (LocalServer server = new LocalServer()) {
            playAdts(server, "Artist - Song");
            await("NEW_SONG");
            broadcasts.clear();
            changeNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            assertTrue(actions().contains("BUFFERING"));
            assertFalse(actions().contains("STOPPED"));
            await("PLAYING");
            assertEquals(2, server.requests.size());
        }
    }

    @Test
    public void lostNetworkShowsBufferingAndStopsOnceAfterTenSeconds() throws Exception {
        try (LocalServer server = new LocalServer()) {
            playAdts(server, "Artist - Song");
            await("PLAYING");
            broadcasts.clear();
            // A null active network means no connection. The service shows BUFFERING and, after
            // 10000 ms of looper time, sends STOPPED exactly once.
            changeNetwork(null);
            assertEquals("BUFFERING", lastAction());
            assertFalse(actions().contains("STOPPED"));
            idleFor(10000);
            assertEquals(1, Collections.frequency(actions(), "STOPPED"));
        }
    }
}
