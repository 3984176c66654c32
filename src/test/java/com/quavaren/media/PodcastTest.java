package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.Arrays;

public class PodcastTest extends MediaServiceTestBase {

    @Test
    public void podcastPlaysPausesResumesSeeksAndCompletes() {
        String url = "http://podcasts.example/episode.mp3";
        addMedia(url, 60000);
        MediaService.playPodcast(app, Uri.parse(url), "Show");
        startRecorded();
        assertEquals(Arrays.asList("BUFFERING"), actions());
        idleFor(200);
        assertEquals(Arrays.asList("BUFFERING", "PLAYING"), actions());
        assertEquals(url, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
        assertTrue(service.isPlaying());

        MediaService.pause(app);
        startRecorded();
        assertEquals("PAUSED", actions().get(2));
        MediaService.resume(app);
        startRecorded();
        assertEquals("PLAYING", actions().get(3));

        service.seekTo(30000);
        idle();
        assertTrue(service.getCurrentPosition() >= 30000);
        idleFor(31000);
        Intent stopped = last("STOPPED");
        assertTrue(stopped.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false));
    }

    @Test
    public void fileMediaPlaysTheFileAndCastsTheRemoteUri() {
        String file = "file:///sdcard/episode.mp3";
        addMedia(file, 60000);
        MediaService.playFile(app, Uri.parse(file), "http://podcasts.example/episode.mp3", "Show", null);
        startRecorded();
        idleFor(200);
        assertEquals(file, last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));
        assertEquals(file, service.getStreamUrl());
    }
}
