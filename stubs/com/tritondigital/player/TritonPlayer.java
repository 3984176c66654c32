/*
 * Stand-in for the Triton Digital streaming service, which no registry serves. It plays no audio:
 * play() connects and then, on the main looper, reports playing, or an error for a player made
 * without a station; stop() and release() report their states.
 */
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TritonPlayer extends MediaPlayer {

    private final Bundle _station;
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public TritonPlayer(Context context, Bundle station) {
        _station = station;
    }

    public Bundle getStation() {
        return _station;
    }

    @Override
    public void play() {
        setState(State.CONNECTING, ErrorCode.NONE);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (getState() == State.CONNECTING) {
                    if (_station == null) {
                        setState(State.ERROR, ErrorCode.NO_STATION);
                    } else {
                        setState(State.PLAYING, ErrorCode.NONE);
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        setState(State.STOPPED, ErrorCode.NONE);
    }

    @Override
    public void release() {
        setState(State.RELEASED, ErrorCode.NONE);
    }

    @Override
    public void setVolume(float volume) {
        // no audio is played here
    }
}
