/*
 * Keeps the play state and volume on behalf of playable content, telling one optional listener
 * whenever the state actually changes. The methods only update this bookkeeping and never call
 * into the content itself, which appears only as the source passed to the listener.
 */
package com.adobe.ayv.content.delegates;

import com.adobe.ayv.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {
    private final IPlayableContent _playable;
    /**
     * Starts RESET. play moves to PLAYING from any other state, pause moves to PAUSED only from
     * PLAYING, and reset moves to RESET from any other state.
     */
    private PlayState _state = PlayState.RESET;
    private OnPlayStateChangedListener _listener;
    private float _volume = 1f;

    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;

        // Calling play while already playing returns false and does not notify the listener.
        if (_state != PlayState.PLAYING) {
            changed = true;
            _state = PlayState.PLAYING;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
        }

        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;

        // Pausing when not playing, including when reset or already paused, does nothing and
        // returns false.
        if (_state == PlayState.PLAYING) {
            changed = true;
            _state = PlayState.PAUSED;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
        }

        return changed;
    }

    @Override
    public void release() {
        if (_state == PlayState.PLAYING) {
        }
    }

    @Override
    public boolean reset() {
        boolean changed = false;

        if (_state != PlayState.RESET) {
            changed = true;
            _state = PlayState.RESET;

            if (_listener != null) {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
        }

        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        // Only one listener is kept: a new one replaces the old, and null stops notifications.
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // Both ends of the range are allowed, so 0 and 1 pass while 1.01 throws.
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean changed = false;
        // The default is 1, so changeVolume(1f) on a new delegate returns false while
        // changeVolume(0.5f) returns true; no listener is told in either case.
        if (_volume != volume) {
            _volume = volume;
            changed = true;
        }

        return changed;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
