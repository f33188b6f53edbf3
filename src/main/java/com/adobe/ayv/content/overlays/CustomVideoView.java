/*
 * Extends the platform VideoView so that each start, pause and stopPlayback call, once the
 * superclass has acted, is reported to one optional listener with the new play state. Callers such
 * as the control bar and the full-screen activity rely on these reports to keep their own play
 * flags in step.
 */
package com.adobe.ayv.content.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that reports when it starts and stops playing, so the controls and the overlay's
 * play state follow it.
 */
public class CustomVideoView extends VideoView {

    public interface PlayStateListener {
        void onPlayStateChanged(CustomVideoView view, boolean playing);
    }

    private PlayStateListener _playStateListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayStateListener(PlayStateListener listener) {
        _playStateListener = listener;
    }

    @Override
    public void start() {
        super.start();
        notifyPlayState(true);
    }

    @Override
    public void pause() {
        super.pause();
        notifyPlayState(false);
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        notifyPlayState(false);
    }

    /**
     * Does nothing when no listener is set; only one listener is held, so a second
     * setPlayStateListener call replaces the first.
     */
    private void notifyPlayState(boolean playing) {
        if (_playStateListener != null) {
            _playStateListener.onPlayStateChanged(this, playing);
        }
    }
}
