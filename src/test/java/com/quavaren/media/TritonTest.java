/*
 * Tests Triton station playback: playTritonStream records a command that makes the service start a
 * TritonPlayer, read back from its private field. Cue points are handed to the service's
 * onCuePointReceived directly and turned into NEW_SONG and TRITON_AD broadcasts. Nielsen
 * measurement is watched through log lines under the "AppSdk" tag, whose order shows the calls
 * made while playing, stopping and playing again.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.tritondigital.player.TritonPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TritonTest extends MediaServiceTestBase {

    /**
     * keysAndValues alternates keys and values; an odd count throws ArrayIndexOutOfBoundsException
     * at keysAndValues[i + 1].
     */
    static Bundle cuePoint(String type, String... keysAndValues) {
        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cuePoint.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return cuePoint;
    }

    @Test
    public void tritonStationPlaysAndTurnsCuePointsIntoSongsAndAds() {
        // "b", "a", "s" and "c" end up as broadcaster, app, station id and callsign, as the second
        // test checks, and "300x250" as the banners stream parameter.
        MediaService.playTritonStream(app, "b", "a", "s", "c", 7, "Triton FM", null, "300x250");
        startRecorded();
        assertEquals("BUFFERING", actions().get(0));
        // PLAYING is already the last broadcast after startRecorded, with no idleFor as podcasts
        // need.
        assertEquals("PLAYING", lastAction());
        // The reported URL must equal the URI built from the same station values.
        assertEquals(MediaService.buildTritonUri("b", "a", "s", "c", "300x250").toString(),
                last("PLAYING").getStringExtra("com.quavaren.media.STREAM_URL"));

        // The streaming service hands its cue points to the player's listener.
        service.onCuePointReceived(null, cuePoint("track", "track_artist_name", "Artist T",
                "cue_title", "Title T", "track_cover_url", "http://art.example/t.jpg"));
        idle();
        // A "track" cue point maps track_artist_name, cue_title and track_cover_url to artist,
        // title and image.
        Song song = last("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
        assertEquals("Artist T", song.getArtistName());
        assertEquals("Title T", song.getTitle());
        assertEquals("http://art.example/t.jpg", song.getImageLink());
        service.onCuePointReceived(null, cuePoint("ad", "ad_vast_url", "http://ads.example/vast.xml"));
        idle();
        // An "ad" cue point gives TRITON_AD carrying its ad_vast_url.
        assertEquals("http://ads.example/vast.xml", last("TRITON_AD").getStringExtra("com.quavaren.media.TRITON_AD_URL"));
        // Clearing makes last("NEW_SONG") below find the broadcast of the "speech" cue point, not
        // the track's.
        broadcasts.clear();
        service.onCuePointReceived(null, cuePoint("speech"));
        idle();
        // A cue point of another type still sends NEW_SONG, but without a song.
        assertNull(last("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG"));

        MediaService.stop(app);
        startRecorded();
        assertEquals("STOPPED", lastAction());
    }

    @Test
    public void stationUriAndBundleAgree() {
        MediaService.playTritonStream(app, "b", "a", "s", "c", 7, "Triton FM", null, "300x250");
        startRecorded();
        TritonPlayer player = ReflectionHelpers.getField(service, "_tritonPlayer");
        Bundle station = player.getStation();
        assertEquals("b", station.getString("BroadcasterId"));
        assertEquals("a", station.getString("AppId"));
        assertEquals("s", station.getString("Id"));
        assertEquals("c", station.getString("Callsign"));
        // The default true makes a missing key fail; tracking must be set false explicitly.
        assertFalse(station.getBoolean("EnableLocationTracking", true));
        assertEquals("300x250", station.getBundle("StreamParamsExtra").getString("banners"));

        // The same station again only re-reports that it plays.
        broadcasts.clear();
        MediaService.playTritonStream(app, "b", "a", "s", "c", 7, "Triton FM", null, "300x250");
        startRecorded();
        // Repeating the playing station sends neither BUFFERING nor STOPPED.
        assertEquals(Arrays.asList("PLAYING"), actions());
    }

    @Test
    public void uriThatNamesNoStationEndsInAnErrorStop() {
        // This URI has two path parts, while a station here is named by four values, so the start
        // ends in an error stop.
        new MediaService.PlayStreamCommandBuilder(app, Uri.parse("triton:b/a"), "Bad").execute();
        startRecorded();
        assertEquals("STOPPED", lastAction());
        assertTrue(last("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
    }

    static List<String> nielsenCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSdk")) {
            // The call name is the log message up to its first ":".
            calls.add(item.msg.split(":")[0]);
        }
        return calls;
    }

    @Test
    public void nielsenMeasuresWhilePlayingAndClosesWithoutInfo() throws Exception {
        // This form adds two JSON strings, and with them the Nielsen calls appear in the log.
        MediaService.playTritonStream(app, "b", "a", "s", "c", 7, "Triton FM", null, null,
                "{\"appid\":\"P1\"}", "{\"type\":\"radio\"}");
        startRecorded();
        // Waits up to 100 sleeps of 10 ms without idling the looper, so setPlayheadPosition must
        // come from another thread.
        for (int i = 0; i < 100 && !nielsenCalls().contains("setPlayheadPosition"); i++) {
            Thread.sleep(10);
        }
        // Only the first four calls are compared, since playhead updates may repeat after them.
        assertEquals(Arrays.asList("created", "play", "loadMetadata", "setPlayheadPosition"), nielsenCalls().subList(0, 4));
        MediaService.stop(app);
        startRecorded();
        // Stopping ends the measurement, so "stop" is the newest call.
        assertEquals("stop", nielsenCalls().get(nielsenCalls().size() - 1));
        MediaService.playTritonStream(app, "b", "a", "s", "c", 7, "Triton FM", null, null);
        startRecorded();
        // Playing again without the JSON strings closes the earlier measurement.
        assertTrue(nielsenCalls().contains("close"));
    }
}
