/*
 * Builds a horizontal control bar in code and keeps it in step with a CustomVideoView. As the
 * view's PlayStateListener, it swaps the play/pause icon and starts or stops a progress loop.
 * While the video plays, the loop reposts itself every PROGRESS_INTERVAL_MS and copies duration
 * and position into the seek bar. A user drag on the bar seeks the video, and button clicks go
 * only to the Listener.
 */
package com.adobe.ayv.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.adobe.ayv.R;

/**
 * The control bar of a video overlay: play/pause, a seek bar that follows the video and can move
 * it, and a full-screen button. The buttons report to a listener, which decides what playing or
 * going full screen means.
 */
public class CustomVideoControls extends LinearLayout implements CustomVideoView.PlayStateListener {
    /**
     * At 500 ms the bar moves twice a second, and only while the video plays.
     */
    static final long PROGRESS_INTERVAL_MS = 500;

    public interface Listener {
        void onTogglePlay();

        void onToggleFullscreen();
    }

    protected final ImageButton _playPauseButton;
    protected final SeekBar _seekBar;
    protected final ImageButton _fullscreenButton;

    private CustomVideoView _videoView;
    private Listener _listener;

    private final Runnable _progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself only while playing, so once the video pauses the loop stops after one
            // last update.
            if (_videoView != null && _videoView.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public CustomVideoControls(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Black at alpha 0x80 of 0xFF, about half transparent, so the video shows through.
        setBackgroundColor(Color.argb(0x80, 0, 0, 0));

        _playPauseButton = new ImageButton(context);
        _playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        _playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onTogglePlay();
                }
            }
        });
        addView(_playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        _seekBar = new SeekBar(context);
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress's own setProgress calls arrive with fromUser false, so only a
                // drag seeks, and the bar never seeks the video to where it already is.
                if (fromUser && _videoView != null) {
                    _videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Zero width with weight 1 lets the bar fill the space between the two buttons.
        addView(_seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        _fullscreenButton = new ImageButton(context);
        _fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        _fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        _fullscreenButton.setContentDescription(context.getString(R.string.video_fullscreen));
        _fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onToggleFullscreen();
                }
            }
        });
        addView(_fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Starts with the play icon; no video is set yet, so no progress is read.
        showPlaying(false);
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Follows the video: its play state and position.
     */
    public void setVideoView(CustomVideoView videoView) {
        _videoView = videoView;
        // Replaces any listener the video view already had; videoView must not be null.
        videoView.setPlayStateListener(this);
        showPlaying(videoView.isPlaying());
    }

    @Override
    public void onPlayStateChanged(CustomVideoView view, boolean playing) {
        showPlaying(playing);
    }

    private void showPlaying(boolean playing) {
        _playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Removing first keeps only one loop running when the same state is reported twice.
        removeCallbacks(_progressUpdater);
        updateProgress();
        if (playing) {
            postDelayed(_progressUpdater, PROGRESS_INTERVAL_MS);
        }
    }

    private void updateProgress() {
        if (_videoView != null) {
            // The bar uses the video's own time units, and a negative duration becomes 0. For
            // example, a duration of 60000 and a position of 30000 put the thumb in the middle.
            _seekBar.setMax(Math.max(0, _videoView.getDuration()));
            _seekBar.setProgress(_videoView.getCurrentPosition());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so it does not keep posting for a view that is no longer attached.
        removeCallbacks(_progressUpdater);
        super.onDetachedFromWindow();
    }
}
