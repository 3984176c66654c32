package com.quavaren.media.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * The process's one play queue. The app adds items; MediaService plays the current one and moves
 * through them.
 */
public class PlayQueue {

    private static PlayQueue _instance;

    private final List<QueueItem> _items = new ArrayList<>();
    private int _position = 0;

    public static synchronized PlayQueue getInstance() {
        if (_instance == null) {
            _instance = new PlayQueue();
        }
        return _instance;
    }

    public synchronized void add(QueueItem item) {
        _items.add(item);
    }

    /**
     * Null when the queue is empty.
     */
    public synchronized QueueItem current() {
        return _items.isEmpty() ? null : _items.get(_position);
    }

    public synchronized boolean hasNext() {
        return _position < _items.size() - 1;
    }

    public synchronized void moveToNext() {
        _position++;
    }

    public synchronized boolean hasPrevious() {
        return _position > 0;
    }

    public synchronized void moveToPrevious() {
        _position--;
    }

    public synchronized int getPosition() {
        return _position;
    }
}
