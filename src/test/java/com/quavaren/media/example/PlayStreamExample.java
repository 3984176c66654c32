/*
 * Registers a receiver for the same actions as MediaServiceTestBase and prints each broadcast's
 * action, stream URL and any song. The play command comes from PlayStreamCommandBuilder and is run
 * through a Robolectric ServiceController with start id 1; the STOP intent later goes through the
 * same controller with start id 2, so both commands reach one service. Between and after them, run
 * keeps the main looper clock in step with real time so the service's background work and its
 * looper callbacks both progress. The controller is destroyed last, after a two-second pause that
 * lets the stop's broadcasts arrive.
 */
package com.quavaren.media.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;
import com.quavaren.media.MediaServiceTestBase;
import com.quavaren.media.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * Does an app's part with the library under Robolectric: plays the stream given with -Dstream
 * (through the ADTS path with -Dadts=true) for -Dseconds, printing every broadcast, then stops it.
 * It asserts nothing, and its name keeps it out of the plain test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStreamExample {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : MediaServiceTestBase.ACTIONS) {
            filter.addAction("com.quavaren.media." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a song print only the action and URL; the URL extra may
                // itself be null.
                Song song = intent.getParcelableExtra("com.quavaren.media.SONG");
                System.out.println(intent.getAction() + " " + intent.getStringExtra("com.quavaren.media.STREAM_URL")
                        + (song != null ? " " + song.getArtistName() + " / " + song.getTitle() : ""));
            }
        }, filter);

        String stream = System.getProperty("stream");
        MediaService.PlayStreamCommandBuilder play =
                new MediaService.PlayStreamCommandBuilder(app, Uri.parse(stream), "Example");
        // Boolean.getBoolean is true only when the system property "adts" equals "true", ignoring
        // case.
        if (Boolean.getBoolean("adts")) {
            // The same URL also serves as the ADTS source.
            play.setAdtsStream(stream);
        }
        ServiceController<MediaService> controller =
                Robolectric.buildService(MediaService.class, play.build()).create().startCommand(0, 1);
        // Integer.getInteger falls back to 30 when -Dseconds is missing or not a number.
        run(Integer.getInteger("seconds", 30));
        System.out.println("Sending STOP");
        controller.withIntent(new Intent("com.quavaren.media.STOP", null, app, MediaService.class)).startCommand(0, 2);
        run(2);
        controller.destroy();
    }

    private static void run(int seconds) throws InterruptedException {
        // Each step moves the looper clock 100 ms and sleeps 100 ms, so looper time tracks wall
        // time; 30 seconds makes 300 steps.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
