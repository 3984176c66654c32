/*
 * Stand-in for the Triton Digital player SDK, which no registry serves: the player's states, its
 * two listeners and the calls com.quavaren.media.MediaService makes. TritonPlayer plays the part
 * of the streaming service.
 */
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {

    public enum State {CONNECTING, PLAYING, STOPPED, ERROR, RELEASED}

    public enum ErrorCode {NONE, NO_STATION}

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerStateChanged(MediaPlayer player, State state);
    }

    private State _state = State.STOPPED;
    private ErrorCode _errorCode = ErrorCode.NONE;
    private OnCuePointReceivedListener _cuePointListener;
    private OnMediaPlayerStateChangedListener _stateListener;

    public abstract void play();

    public abstract void stop();

    public abstract void release();

    public abstract void setVolume(float volume);

    public State getState() {
        return _state;
    }

    public ErrorCode getErrorCode() {
        return _errorCode;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointListener = listener;
    }

    public void setOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        _stateListener = listener;
    }

    protected void setState(State state, ErrorCode errorCode) {
        _state = state;
        _errorCode = errorCode;
        if (_stateListener != null) {
            _stateListener.onMediaPlayerStateChanged(this, state);
        }
    }
}
