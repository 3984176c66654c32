/*
 * Plays the process-wide PlayQueue, emptied before each test by the base class, through the app
 * call MediaService.playQueue and its recorded start. fillQueue adds two items; the second carries
 * a file path as well as an http URL, and the tests expect the file path to be what plays.
 * addMedia gives each played source 1000 ms of media prepared after 100 ms, so looper time alone
 * moves play from item to item.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PlayQueueTest extends MediaServiceTestBase {

    static final String FIRST = "http://podcasts.example/first.mp3";
    static final String SECOND_FILE = "file:///sdcard/second.mp3";

    static void fillQueue() {
        PlayQueue.getInstance().add(new QueueItem("First", FIRST, null, null));
        PlayQueue.getInstance().add(new QueueItem("Second", "http://podcasts.example/second.mp3", null, SECOND_FILE));
    }

    static int position(Intent intent) {
        // The -1 default keeps a missing position apart from position 0.
        return intent.getIntExtra("com.quavaren.media.QUEUE_POSITION", -1);
    }

    @Test
    public void queuePlaysItsItemsInTurnWhileAutoplayIsOn() {
        fillQueue();
        addMedia(FIRST, 1000);
        addMedia(SECOND_FILE, 1000);
        MediaService.playQueue(app);
        startRecorded();
        // 200 ms passes the 100 ms preparation of the first item.
        idleFor(200);
        assertEquals(FIRST, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
        assertEquals(0, position(last("PLAYING")));

        broadcasts.clear();
        // 1200 ms more takes the 1000 ms first item past its end; with autoplay on, the second
        // item follows with no STOPPED between.
        idleFor(1200);
        Intent playing = last("PLAYING");
        assertEquals(SECOND_FILE, playing.getStringExtra("com.quavaren.media.STREAM_URL"));
        assertEquals(1, position(playing));
        assertFalse(actions().contains("STOPPED"));
    }

    @Test
    public void autoplayOffStopsAtTheItemsEndAndIsKeptForTheNextService() {
        fillQueue();
        addMedia(FIRST, 1000);
        // Sent before any queue play, this command creates the service, and its only broadcast is
        // the new setting.
        start(new Intent("com.quavaren.media.QUEUE_AUTOPLAY_OFF", null, app, MediaService.class));
        assertEquals(Arrays.asList("QUEUE_AUTOPLAY_OFF"), actions());
        MediaService.playQueue(app);
        startRecorded();
        // 1500 ms covers the 100 ms preparation and the 1000 ms item, so the stop carries
        // WAS_COMPLETED and the position of the item that ended.
        idleFor(1500);
        Intent stopped = last("STOPPED");
        assertTrue(stopped.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false));
        assertEquals(0, position(stopped));

        controller.destroy();
        // Nulling the controller makes start build a new service; its QUEUE_AUTOPLAY_INFO answer
        // shows the setting outlived the first one.
        controller = null;
        broadcasts.clear();
        start(new Intent("com.quavaren.media.QUEUE_AUTOPLAY_INFO", null, app, MediaService.class));
        assertEquals(Arrays.asList("QUEUE_AUTOPLAY_OFF"), actions());
    }

    @Test
    public void emptyQueuePlaysNothing() {
        // No item was added, so no broadcast at all is expected, not even BUFFERING or STOPPED.
        MediaService.playQueue(app);
        startRecorded();
        idleFor(200);
        assertEquals(Collections.emptyList(), actions());
    }
}
