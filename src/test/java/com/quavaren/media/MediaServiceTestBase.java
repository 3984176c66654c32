package com.quavaren.media;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.media.queue.PlayQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Starts MediaService as Android does and records the broadcasts an app would receive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MediaServiceTestBase {

    public static final String[] ACTIONS = {"BUFFERING", "BUFFERING_UPDATE", "PLAYING", "PAUSED", "STOPPED",
            "NEW_SONG", "TRITON_AD", "QUEUE_AUTOPLAY_ON", "QUEUE_AUTOPLAY_OFF"};

    static final String LIVE = "http://radio.example/live";
    static final String PODCAST = "http://podcasts.example/episode.mp3";

    protected final List<Intent> broadcasts = new ArrayList<>();
    protected Application app;
    protected ServiceController<MediaService> controller;
    protected MediaService service;
    private int _startId = 0;

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.quavaren.media." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(_receiver, filter);
        // The play queue is one per process; each test starts with an empty one.
        ReflectionHelpers.setStaticField(PlayQueue.class, "_instance", null);
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(_receiver);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Requests for outside http hosts go to the server instead; the test's end clears this. */
    protected static void proxyTo(LocalServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /**
     * Plays an ADTS stream with one song in its metadata, which the server keeps open until
     * closeStreams is counted down.
     */
    protected MediaService playAdts(LocalServer server, String song) {
        server.answerStream("/adts", "HTTP/1.0 200 OK", 150,
                LocalServer.icyBody(LocalServer.adtsFrames(200), 150, "StreamTitle='" + song + "';"));
        return start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse("http://radio.example/adts"), "Radio")
                .setAdtsStream(server.url("/adts")).setLoadAlbumArt(false).build());
    }

    /** Plays a live stream that stays buffering, as its player's task never runs. */
    protected MediaService playBufferingLiveStream() {
        holdPlayerTasks();
        return start(new MediaService.PlayStreamCommandBuilder(app, Uri.parse(LIVE), "Live")
                .setCaptureMetadata(false).build());
    }

    /** The player's own audio task is never run, so the stream stays buffering. */
    protected static void holdPlayerTasks() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
            }
        });
    }

    /** Hands the intent to MediaService, creating the service on first use, and idles the main looper. */
    protected MediaService start(Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(MediaService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, ++_startId);
        idle();
        return service = controller.get();
    }

    /** Starts the command the app recorded with Context.startService. */
    protected MediaService startRecorded() {
        return start(shadowOf(app).getNextStartedService());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets Robolectric's MediaPlayer play the URL: prepared after 100 ms, ending after durationMs.
     * The answer holds the player once it has played for a millisecond.
     */
    protected static MediaPlayer[] addMedia(String url, int durationMs) {
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
            @Override
            public void run(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player[0] = mediaPlayer;
            }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return player;
    }

    /** Plays a podcast as the app would, until it plays; the answer holds its player as addMedia's does. */
    protected MediaPlayer[] playPodcast(String url, int durationMs) {
        MediaPlayer[] player = addMedia(url, durationMs);
        MediaService.playPodcast(app, Uri.parse(url), "Show");
        startRecorded();
        idleFor(200);
        return player;
    }

    /** The short names of the broadcasts received so far, such as "PLAYING". */
    protected List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring("com.quavaren.media.".length()));
        }
        return actions;
    }

    protected String lastAction() {
        List<String> actions = actions();
        return actions.get(actions.size() - 1);
    }

    /** Moves the main looper's clock on until the broadcast arrives, while background threads work. */
    protected Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 500 && last(action) == null; i++) {
            idleFor(10);
            Thread.sleep(20);
        }
        assertNotNull(action, last(action));
        return last(action);
    }

    protected Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals("com.quavaren.media." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
