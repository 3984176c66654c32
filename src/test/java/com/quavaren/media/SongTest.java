package com.quavaren.media;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongTest {

    @Test
    public void metadataIsSplitAtTheFirstDelimiter() {
        Song song = Song.createFromMetadata("Artist - Title - Live", 1, "Radio", " - ", true);
        assertEquals("Artist", song.getArtistName());
        assertEquals("Title - Live", song.getTitle());
        assertEquals("Artist - Title - Live", song.getByLine());

        song = Song.createFromMetadata("Title / Artist", 1, "Radio", " / ", false);
        assertEquals("Artist", song.getArtistName());
        assertEquals("Title", song.getTitle());
    }

    @Test
    public void withoutDelimiterAllIsTheTitle() {
        for (String delimiter : new String[]{" - ", "", null}) {
            Song song = Song.createFromMetadata("Station jingle", 1, "Radio", delimiter, true);
            assertEquals("", song.getArtistName());
            assertEquals("Station jingle", song.getTitle());
            assertEquals("Station jingle", song.getByLine());
        }
    }

    @Test
    public void songCrossesAParcelWhole() {
        Song song = new Song("Artist", "Title", "http://art.example/a.jpg", 3, "Radio");
        song.setInfoLink("http://info.example/a");
        Parcel parcel = Parcel.obtain();
        song.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Song copy = Song.CREATOR.createFromParcel(parcel);
        assertEquals("Artist - Title", copy.getByLine());
        assertEquals("http://art.example/a.jpg", copy.getImageLink());
        assertEquals("http://info.example/a", copy.getInfoLink());
        assertEquals("Radio", copy.getStreamName());
    }
}
