/*
 * Stand-in for the Cast Companion Library's VideoCastManager, which no registry serves. It plays the
 * part of one receiver device: connect() stands for the user picking it, and the media loaded on it
 * plays, pauses, seeks and stops here, telling each consumer of every change.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {

    private final List<VideoCastConsumer> _consumers = new ArrayList<>();
    private boolean _isConnected = false;
    private MediaInfo _mediaInfo;
    private int _playbackStatus = MediaStatus.PLAYER_STATE_IDLE;
    private int _idleReason = MediaStatus.IDLE_REASON_NONE;
    // Position at the last load, seek or pause, and the clock time playing started from it.
    private long _positionMs;
    private long _playingSinceMs;

    public synchronized void addVideoCastConsumer(VideoCastConsumer consumer) {
        _consumers.add(consumer);
    }

    public synchronized void removeVideoCastConsumer(VideoCastConsumer consumer) {
        _consumers.remove(consumer);
    }

    public void connect() {
        _isConnected = true;
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onConnected();
            // Passes null application metadata, a fixed session id and wasLaunched true, unlike
            // the Cast Companion Library, which reports the receiver's own metadata and session.
            consumer.onApplicationConnected(null, "session", true);
        }
    }

    /**
     * The consumers are told while the receiver can still be asked where it was, then the session
     * ends with nothing loaded.
     */
    public void disconnect() {
        if (_isConnected) {
            for (VideoCastConsumer consumer : consumers()) {
                consumer.onDisconnected();
            }
            _isConnected = false;
            _mediaInfo = null;
            _playbackStatus = MediaStatus.PLAYER_STATE_IDLE;
            _idleReason = MediaStatus.IDLE_REASON_NONE;
        }
    }

    public boolean isConnected() {
        return _isConnected;
    }

    public void loadMedia(MediaInfo mediaInfo, boolean autoPlay, int positionMs)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        _mediaInfo = mediaInfo;
        _positionMs = positionMs;
        setStatus(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE);
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        _positionMs = getCurrentMediaPosition();
        setStatus(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        _positionMs = getCurrentMediaPosition();
        setStatus(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        _positionMs = 0;
        setStatus(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    public void seek(int positionMs) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        _positionMs = positionMs;
        setStatus(_playbackStatus, _idleReason);
    }

    public int getPlaybackStatus() {
        return _playbackStatus;
    }

    public int getIdleReason() {
        return _idleReason;
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return _mediaInfo != null && _playbackStatus != MediaStatus.PLAYER_STATE_IDLE;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return _playbackStatus == MediaStatus.PLAYER_STATE_PLAYING
                || _playbackStatus == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return _playbackStatus == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        // The position is worked out from the local clock since the last status change, unlike the
        // Cast Companion Library, which reads the remote player's approximate stream position.
        return _playbackStatus == MediaStatus.PLAYER_STATE_PLAYING
                ? _positionMs + SystemClock.elapsedRealtime() - _playingSinceMs : _positionMs;
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return _mediaInfo != null ? _mediaInfo.getStreamDuration() : 0;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnected();
        return _mediaInfo;
    }

    private void checkConnected() throws NoConnectionException {
        if (!_isConnected) {
            throw new NoConnectionException("No receiver connected.");
        }
    }

    private void setStatus(int playbackStatus, int idleReason) {
        _playbackStatus = playbackStatus;
        _idleReason = idleReason;
        _playingSinceMs = SystemClock.elapsedRealtime();
        // Consumers hear of every change at once on the caller's thread, unlike the Cast Companion
        // Library, where status updates come later from the receiver.
        for (VideoCastConsumer consumer : consumers()) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
    }

    private synchronized List<VideoCastConsumer> consumers() {
        return new ArrayList<>(_consumers);
    }
}
