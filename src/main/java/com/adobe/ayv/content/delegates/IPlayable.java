/*
 * Declares what a playable content exposes. Play, pause and reset move it among three states, and
 * each reports whether anything changed. A single listener hears every change together with the
 * content it belongs to. Volume is set and read alongside the state, and release frees what
 * playback holds.
 */
package com.adobe.ayv.content.delegates;

import com.adobe.ayv.content.IPlayableContent;

/**
 * Media-related behaviour of a playable content: play state changes and volume.
 */
public interface IPlayable {

    /**
     * RESET is the initial state, and the one a stop or reset returns to.
     */
    enum PlayState {
        RESET,
        PLAYING,
        PAUSED,
    }

    /**
     * Told each time the play state of a content changes.
     */
    interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent content, PlayState state);
    }

    /**
     * @return true when the state changed.
     */
    boolean play();

    /**
     * @return true when the state changed.
     */
    boolean pause();

    /**
     * Frees the resources the playback holds.
     */
    void release();

    /**
     * @return true when the state changed.
     */
    boolean reset();

    PlayState getPlayState();

    /**
     * Only one listener is held; null removes it.
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * @param volume from 0 to 1 inclusive.
     * @return true when the volume changed.
     */
    boolean changeVolume(float volume);

    float getVolume();
}
