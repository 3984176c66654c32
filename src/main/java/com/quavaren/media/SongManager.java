package com.quavaren.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps, in memory, the songs heard on each stream, newest first, for the app to show. Streams
 * with an id are filed under it, the others under their name.
 */
public class SongManager {

    private static SongManager _instance;

    // Integer keys for stream ids and String keys for stream names never collide.
    private final Map<Object, LinkedList<Song>> _playlists = new HashMap<>();

    public static synchronized SongManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SongManager();
        }
        return _instance;
    }

    public void addToPlaylist(int streamId, Song song) {
        add(streamId, song);
    }

    public void addToPlaylist(String streamName, Song song) {
        add(streamName, song);
    }

    public List<Song> getPlaylist(int streamId) {
        return get(streamId);
    }

    public List<Song> getPlaylist(String streamName) {
        return get(streamName);
    }

    private synchronized void add(Object key, Song song) {
        LinkedList<Song> playlist = _playlists.get(key);
        if (playlist == null) {
            playlist = new LinkedList<>();
            _playlists.put(key, playlist);
        }
        playlist.addFirst(song);
    }

    private synchronized List<Song> get(Object key) {
        List<Song> playlist = _playlists.get(key);
        return playlist != null ? new ArrayList<>(playlist) : new ArrayList<Song>();
    }
}
