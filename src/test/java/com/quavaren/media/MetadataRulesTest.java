/*
 * Feeds metadata texts straight to MediaService.onMetadataReceived on a live stream whose player
 * tasks are held, so it stays buffering and no real stream data arrives. playLiveStream starts the
 * service with the " - " delimiter, a stream image, an optional require list and the album art
 * switch. songFor reads the outcome of each text from the NEW_SONG broadcast it causes, where a
 * missing song means the text was dropped or cleared the song.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import java.util.Collections;

/** What MediaService makes of each metadata text that a stream's MetadataInputStream reports. */
public class MetadataRulesTest extends MediaServiceTestBase {

    Song songFor(String metadata) throws InterruptedException {
        // Without clearing, await could return at once with the NEW_SONG of an earlier text.
        broadcasts.clear();
        service.onMetadataReceived(metadata, Collections.<String, String>emptyMap());
        return await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
    }

    void playLiveStream(String[] requireList, boolean loadAlbumArt) {
        holdPlayerTasks();
        start(MediaService.createPlayIntent(app, Uri.parse(LIVE), 0, "Live", "http://img.example/live.png", " - ",
                true, requireList, null, null).putExtra("com.quavaren.media.LOAD_ALBUM_ART", loadAlbumArt));
    }

    @Test
    public void requireListKeepsOnlyTextWithARequiredInnerField() throws Exception {
        playLiveStream(new String[]{"MUSIC", "SONG"}, false);
        // Fields are split at "~": the first two become artist and title, and the inner "MUSIC" is
        // on the require list.
        Song song = songFor("Artist~Title~MUSIC~1");
        assertEquals("Artist", song.getArtistName());
        assertEquals("Title", song.getTitle());
        // SPOT is not on the list, so the text gives no song.
        assertNull(songFor("Ad~Spot~SPOT~1"));
        // MUSIC appears only as the first field here, which the test expects not to count.
        assertNull(songFor("MUSIC~Artist~Title"));
    }

    @Test
    public void adMarkersClearTheSongAndOtherTextIsUrlDecoded() throws Exception {
        playLiveStream(null, false);
        // Each of these three texts gives a NEW_SONG without a song, the last being just the
        // delimiter.
        assertNull(songFor("BREAK~Now"));
        assertNull(songFor("TARGETSPOT~123"));
        assertNull(songFor(" - "));
        // URL form decoding turns "+" into a space and "%26" into "&" before the split at " - ".
        Song song = songFor("Artist+One~Title%26More");
        assertEquals("Artist One", song.getArtistName());
        assertEquals("Title&More", song.getTitle());
        // "% H" is not valid percent-encoding; the text is expected back unchanged rather than
        // dropped.
        assertEquals("100% Hits", songFor("100% Hits").getTitle());
    }

    @Test
    public void albumArtIsLookedUpAndTheStreamImageKeptWhenTheLookupFails() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("itunes.apple.com/search?media=music&entity=song&limit=1&term=Artist+Found", "text/javascript",
                    "{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"http://art.example/100.jpg\"}]}");
            // The proxy sends the service's http requests to the local server, which answers for
            // the lookup host.
            proxyTo(server);
            playLiveStream(null, true);
            assertEquals("http://art.example/100.jpg", songFor("Artist Found - Song").getImageLink());
            // The search term is the whole text with the delimiter gone: "Artist Found - Song"
            // becomes "Artist+Found+Song".
            assertTrue(server.requests.get(0).endsWith("term=Artist+Found+Song"));
            // No answer names this artist, so the lookup fails and the image from the play intent
            // stays.
            assertEquals("http://img.example/live.png", songFor("Artist Missing - Song").getImageLink());
        }
    }
}
