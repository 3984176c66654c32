/*
 * Finds artwork for a song by searching the iTunes Search API for its artist and title. The search
 * term is URL-encoded into a GET. The JSON answer's results array gives the first result's
 * artworkUrl100, or null when there are no results or that result has no artwork. The request
 * keeps the song it was built for, which getSong returns.
 */
package com.quavaren.media.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Looks a song up in the iTunes Search API. The answer is the first result's 100-pixel artwork
 * link, or null when there is none.
 */
public class AlbumArtLinkRequest extends Request<String> {

    private static final String SEARCH_URL = "http://itunes.apple.com/search?media=music&entity=song&limit=1&term=";

    private final Song _song;
    private final Response.Listener<String> _listener;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Artist "A B" and title "C" give the term "A+B+C", because URLEncoder writes spaces as
        // "+". An empty artist leaves a leading "+".
        super(Method.GET, SEARCH_URL + encode(song.getArtistName() + " " + song.getTitle()), errorListener);
        _song = song;
        _listener = listener;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, defaulting to UTF-8; a body without
            // "results" throws JSONException and becomes a ParseError.
            JSONArray results = new JSONObject(new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"))).getJSONArray("results");
            // optString with a null fallback yields null rather than an empty string when the key
            // is absent.
            String link = results.length() > 0 ? results.getJSONObject(0).optString("artworkUrl100", null) : null;
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        _listener.onResponse(response);
    }

    private static String encode(String term) {
        try {
            return URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
