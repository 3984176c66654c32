/*
 * Checks how Song.createFromMetadata splits a metadata text at a delimiter into artist and title.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTest {

    @Test
    public void metadataIsSplitAtTheFirstDelimiter() {
        // Only the first " - " splits, so the rest, delimiter included, stays in the title; the
        // byline is the text as given.
        Song song = Song.createFromMetadata("Artist - Title - Live", 1, "Radio", " - ", true);
        assertEquals("Artist", song.getArtistName());
        assertEquals("Title - Live", song.getTitle());
        assertEquals("Artist - Title - Live", song.getByLine());

        // With the last argument false, the title comes first and the artist after the delimiter.
        song = Song.createFromMetadata("Title / Artist", 1, "Radio", " / ", false);
        assertEquals("Artist", song.getArtistName());
        assertEquals("Title", song.getTitle());
    }

    @Test
    public void withoutDelimiterAllIsTheTitle() {
        // An empty or null delimiter gives the same result as one not found: empty artist, whole
        // text as title and byline.
        for (String delimiter : new String[]{" - ", "", null}) {
            Song song = Song.createFromMetadata("Station jingle", 1, "Radio", delimiter, true);
            assertEquals("", song.getArtistName());
            assertEquals("Station jingle", song.getTitle());
            assertEquals("Station jingle", song.getByLine());
        }
    }
}
