/*
 * Drives the service through its control inputs and checks the broadcasts that follow. The inputs
 * are media button broadcasts to MediaButtonReceiver, media session callbacks invoked as a
 * controller's calls would arrive, skipping within the play queue, and the foreground
 * notification. Each helper delivers its input and then idles the main looper, so the service has
 * acted before the assertions run.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.quavaren.media.queue.PlayQueue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControlsTest extends MediaServiceTestBase {

    void pressMediaKey(int keyCode) {
        // The broadcast is explicit, addressed to MediaButtonReceiver, and carries only a key-down
        // event.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
    }

    /** Calls the media session as the platform does for a controller: pid, uid, then the arguments. */
    void callSession(String method, ClassParameter<?>... arguments) {
        // Reflection reads the private _mediaSession field, then the platform session's mCbStub.
        // If either field is renamed, getField fails.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "_mediaSession");
        Object sessionCallback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // The stub's methods take a caller name and two ids before their own arguments, so those
        // three values are put in front of the given ones.
        List<ClassParameter<?>> all = new ArrayList<>(Arrays.asList(ClassParameter.from(String.class, "controller"),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1)));
        all.addAll(Arrays.asList(arguments));
        ReflectionHelpers.callInstanceMethod(sessionCallback, method, all.toArray(new ClassParameter<?>[0]));
        idle();
    }

    @Test
    public void mediaButtonsPauseAPodcastStopALiveStreamAndPlayTheLastStream() {
        playPodcast(PODCAST, 60000);
        // The effect of a key depends on the stream type: a podcast pauses, while a live stream
        // stops. A play key then buffers the last live URL again.
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("PAUSED", lastAction());

        playBufferingLiveStream();
        pressMediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("STOPPED", lastAction());
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("BUFFERING", lastAction());
        assertEquals(LIVE, last("BUFFERING").getStringExtra("com.quavaren.media.STREAM_URL"));
    }

    @Test
    public void sessionPlayFromUriReachesTheAppsDelegate() {
        playBufferingLiveStream();
        final List<Uri> played = new ArrayList<>();
        service.setMediaSessionDelegate(new MediaSessionDelegate() {
            @Override
            public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
                return false;
            }

            @Override
            public boolean onPlayFromSearch(String query, Bundle extras) {
                return false;
            }

            @Override
            public boolean onPlayFromUri(Uri uri, Bundle extras) {
                // ArrayList.add answers true, so this method returns true while the other two
                // return false.
                return played.add(uri);
            }
        });
        callSession("onPlayFromUri", ClassParameter.from(Uri.class, Uri.parse("http://radio.example/other")),
                ClassParameter.from(Bundle.class, new Bundle()));
        assertEquals(Uri.parse("http://radio.example/other"), played.get(0));
    }

    @Test
    public void sessionSkipToNextPlaysTheNextQueueItem() {
        PlayQueueTest.fillQueue();
        addMedia(PlayQueueTest.FIRST, 60000);
        addMedia(PlayQueueTest.SECOND_FILE, 60000);
        MediaService.playQueue(app);
        startRecorded();
        idleFor(200);
        // onNext moves the queue from its first item to the second. This shows both in the queue
        // position and in the URL of the latest PLAYING broadcast.
        callSession("onNext");
        idleFor(200);
        assertEquals(1, PlayQueue.getInstance().getPosition());
        assertEquals(PlayQueueTest.SECOND_FILE, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
    }

    @Test
    public void notificationFollowsTheStreamAndItsSongAndGoesAtStop() throws Exception {
        try (LocalServer server = new LocalServer()) {
            playAdts(server, "Artist N - Song N");
            // Before any song is known, the notification names the stream in its title and text.
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Radio", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Listening to Radio", notification.extras.getString(Notification.EXTRA_TEXT));
            await("NEW_SONG");
            // Idling after the NEW_SONG broadcast lets work queued on the main looper finish
            // before the notification is read again.
            idle();
            notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Artist N - Song N", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(1, notification.actions.length);
            assertEquals("Stop", notification.actions[0].title);

            MediaService.stop(app);
            startRecorded();
            // Stopping takes the service out of the foreground.
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }
}
