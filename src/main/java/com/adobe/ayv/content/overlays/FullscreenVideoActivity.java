/*
 * Shows the overlay held by MediaPlaybackManager in a black frame with a control bar. It starts
 * from the position and play state in the intent extras or, after recreation, in the saved state.
 * Each pause records the position in a static slot keyed by the model, which the inline view
 * claims once through takeLastPosition. The full-screen toggle simply finishes, and a real finish
 * clears the manager's overlay.
 */
package com.adobe.ayv.content.overlays;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.model.VideoOverlayViewModel;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Plays the video overlay that the MediaPlaybackManager holds as its full-screen overlay, from the
 * position and in the play state given by the inline view. Leaving keeps the position for the
 * inline view to go on from.
 */
public class FullscreenVideoActivity extends DpsActivity {
    /**
     * Keys read from the launching intent's extras and written to the saved state, so onCreate
     * reads either source the same way.
     */
    static final String EXTRA_POSITION = "position";
    static final String EXTRA_PLAYING = "playing";

    // Where the last full-screen playback stopped, for the model it played.
    private static VideoOverlayViewModel s_lastModel;
    /**
     * -1 means nothing is recorded; this field and s_lastModel are only touched inside the
     * synchronized static methods.
     */
    private static int s_lastPosition = -1;

    @Inject
    MediaPlaybackManager _mediaManager;

    private VideoOverlayViewModel _model;
    private CustomVideoView _videoView;
    private int _position;
    private boolean _playing;

    /**
     * Returns the position (ms) where full-screen playback of the model stopped, once, or -1.
     */
    static synchronized int takeLastPosition(VideoOverlayViewModel model) {
        // Models are compared by identity, and a slot held for another model is left in place.
        // Example: after onPause stores (m, 5300), takeLastPosition(m) returns 5300 and a second
        // call returns -1.
        if (model != s_lastModel) {
            return -1;
        }
        final int position = s_lastPosition;
        s_lastModel = null;
        s_lastPosition = -1;
        return position;
    }

    private static synchronized void setLastPosition(VideoOverlayViewModel model, int position) {
        s_lastModel = model;
        s_lastPosition = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, since the manager is read on the next line.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _model = _mediaManager.getFullscreenVideoOverlay();
        // With no overlay the activity closes at once and _videoView stays null, which onResume
        // and onPause test for.
        if (_model == null) {
            finish();
            return;
        }
        // Saved state wins over the intent, so after recreation playback resumes where onPause
        // left it. Missing keys give position 0, paused.
        final Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        _position = state != null ? state.getInt(EXTRA_POSITION, 0) : 0;
        _playing = state != null && state.getBoolean(EXTRA_PLAYING, false);

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        _videoView = new CustomVideoView(this);
        _videoView.setVideoURI(_model.getData().uri);
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the flag is cleared, so a later onResume seeks but does not restart a
                // finished video.
                _playing = false;
            }
        });
        root.addView(_videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        final FullscreenCustomVideoControls controls = new FullscreenCustomVideoControls(this);
        controls.setVideoView(_videoView);
        controls.setListener(new CustomVideoControls.Listener() {
            @Override
            public void onTogglePlay() {
                // Checks the view's real state rather than _playing, so after the video ends the
                // next tap starts it again.
                if (_videoView.isPlaying()) {
                    _videoView.pause();
                    _playing = false;
                } else {
                    _videoView.start();
                    _playing = true;
                }
            }

            @Override
            public void onToggleFullscreen() {
                finish();
            }
        });
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_videoView != null) {
            // Runs on the first show and after each return to the foreground; the seek comes
            // before start so playback continues from _position.
            _videoView.seekTo(_position);
            if (_playing) {
                _videoView.start();
            }
        }
    }

    @Override
    protected void onPause() {
        if (_videoView != null) {
            // Read before pausing. The value serves both onSaveInstanceState and the inline view;
            // _playing is left as it was, so a return resumes playback.
            _position = _videoView.getCurrentPosition();
            _videoView.pause();
            setLastPosition(_model, _position);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_POSITION, _position);
        outState.putBoolean(EXTRA_PLAYING, _playing);
    }

    @Override
    protected void onDestroy() {
        // Only a real finish clears the overlay; a destroy for recreation keeps it, so the new
        // instance's onCreate finds it again.
        if (isFinishing() && _model != null) {
            _mediaManager.setFullscreenVideoOverlay(null);
        }
        super.onDestroy();
    }
}
