/*
 * Reads what a live365 XML playlist feed says is playing now, and for how long to wait before
 * asking again. parse walks the feed's start tags once, counting PlaylistEntry elements, and
 * copies Artist, Title and AlbumArt only while inside the first entry, so later entries are
 * ignored. Refresh is read wherever it appears. Live365MetadataRequest fetches the feed with a
 * GET, runs parse on the body, and passes the result to its listener, or reports any XML, read or
 * number failure as a ParseError.
 */
package com.quavaren.media;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The song now playing on a live365 stream, read from its XML playlist feed, and how many seconds
 * to wait before reading the feed again.
 */
public class Live365Metadata {

    private String _artist;
    private String _title;
    private String _albumArtLink;
    /**
     * Seconds until the next read; stays 0 when the feed has no Refresh element.
     */
    private int _refresh;

    public String getArtist() {
        return _artist;
    }

    public String getTitle() {
        return _title;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    public int getRefresh() {
        return _refresh;
    }

    /**
     * Reads <Refresh> and the first <PlaylistEntry>, whose <Artist>, <Title> and <AlbumArt> are
     * the song now playing.
     */
    static Live365Metadata parse(byte[] feed) throws XmlPullParserException, IOException {
        Live365Metadata metadata = new Live365Metadata();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser detect it from the XML declaration or the bytes.
        parser.setInput(new ByteArrayInputStream(feed), null);
        // Counts PlaylistEntry start tags seen so far; 0 before the first, 1 inside it, 2 or more
        // afterwards.
        int entries = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Refresh":
                    // nextText() moves the parser to the element's end tag, so the loop's next()
                    // resumes after it. A value such as " 30 " becomes 30; text that is not a
                    // number throws NumberFormatException, which the request turns into a
                    // ParseError. With several Refresh elements the last one wins.
                    metadata._refresh = Integer.parseInt(parser.nextText().trim());
                    break;
                case "PlaylistEntry":
                    entries++;
                    break;
                case "Artist":
                    // With two entries, the second PlaylistEntry raises the count to 2, so its
                    // Artist, Title and AlbumArt are skipped. Fields placed before any entry,
                    // while the count is 0, are skipped too.
                    if (entries == 1) {
                        metadata._artist = parser.nextText();
                    }
                    break;
                case "Title":
                    if (entries == 1) {
                        metadata._title = parser.nextText();
                    }
                    break;
                case "AlbumArt":
                    if (entries == 1) {
                        metadata._albumArtLink = parser.nextText();
                    }
                    break;
            }
        }
        return metadata;
    }

    public static class Live365MetadataRequest extends Request<Live365Metadata> {

        private final Response.Listener<Live365Metadata> _listener;

        public Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener,
                                      Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            _listener = listener;
        }

        @Override
        protected Response<Live365Metadata> parseNetworkResponse(NetworkResponse response) {
            try {
                // The cache headers let Volley cache the feed like any other response.
                return Response.success(parse(response.data), HttpHeaderParser.parseCacheHeaders(response));
            } catch (XmlPullParserException | IOException | NumberFormatException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Live365Metadata response) {
            _listener.onResponse(response);
        }
    }
}
