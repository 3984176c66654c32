package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A song heard on a stream. It travels to the app as the NEW_SONG broadcast's SONG extra.
 */
public class Song implements Parcelable {

    private final String _artistName;
    private final String _title;
    private String _imageLink;
    private String _infoLink;
    private final int _streamId;
    private final String _streamName;

    public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
        _artistName = artistName;
        _title = title;
        _imageLink = imageLink;
        _streamId = streamId;
        _streamName = streamName;
    }

    private Song(Parcel source) {
        _artistName = source.readString();
        _title = source.readString();
        _imageLink = source.readString();
        _infoLink = source.readString();
        _streamId = source.readInt();
        _streamName = source.readString();
    }

    /**
     * Splits metadata text at the first delimiter into artist and title, or title and artist when
     * the artist does not come first. Without a delimiter in the text, all of it is the title and
     * the artist is empty.
     */
    public static Song createFromMetadata(String text, int streamId, String streamName,
                                          String delimiter, boolean isArtistFirst) {
        int index = TextUtils.isEmpty(delimiter) ? -1 : text.indexOf(delimiter);
        if (index < 0) {
            return new Song("", text, null, streamId, streamName);
        }
        String first = text.substring(0, index);
        String second = text.substring(index + delimiter.length());
        return isArtistFirst ? new Song(first, second, null, streamId, streamName)
                : new Song(second, first, null, streamId, streamName);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public String getStreamName() {
        return _streamName;
    }

    /**
     * "Artist - Title", or the title alone when there is no artist.
     */
    public String getByLine() {
        return TextUtils.isEmpty(_artistName) ? _title : _artistName + " - " + _title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeString(_imageLink);
        dest.writeString(_infoLink);
        dest.writeInt(_streamId);
        dest.writeString(_streamName);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
