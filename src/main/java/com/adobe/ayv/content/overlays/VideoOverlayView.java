/*
 * Wires a CustomVideoView and CustomVideoControls into one frame. All play, pause and reset
 * requests go through the inner PlayDelegate, so the video, the play state and the analytics
 * tracker stay in step. The lifecycle delegate turns window-position and focus events into fixed
 * runnables posted to the UI thread. The control bar and the tap gesture both call togglePlay.
 * Going full screen pauses the video, puts its position and playing flag into the intent, and
 * subscribes to the activity-resumed signal until the trip ends.
 */
package com.adobe.ayv.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.VideoOverlayTracker;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.collectionview.model.VideoOverlayViewModel;
import com.adobe.ayv.content.IPlayableContent;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.delegates.ContentPlayDelegate;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.delegates.IPlayable;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * A video overlay: the video with its control bar. Playing makes it the focused playable of the
 * MediaPlaybackManager (which stops other media); a tap plays or pauses it, leaving the view or
 * losing focus pauses it, and an auto-start video plays once in view. The full-screen button hands
 * the view model to FullscreenVideoActivity, and the inline video goes on from where full screen
 * stopped.
 */
public class VideoOverlayView extends OverlayFrameView<VideoOverlay> implements IPlayableContent, HasOnGestureListener {
    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    private final VideoOverlayViewModel _model;
    private final ActivityLifecycleService _activityLifecycleService;
    private final VideoOverlayTracker _tracker;
    private final CustomVideoView _videoView;
    private final CustomVideoControls _controls;
    private final PlayDelegate _playDelegate = new PlayDelegate();
    /**
     * Set once the URI has been given to the video view. release clears it so the next play sets
     * the URI again, and reset checks it to avoid pausing or seeking a view that has no video.
     */
    private boolean _videoUriSet;
    /**
     * True while a full-screen trip is pending. The resumed handler acts only while it is set, so
     * it acts once per trip.
     */
    private boolean _inFullscreen;

    /**
     * These runnables are posted through ThreadUtils by the lifecycle callbacks below, so every
     * video call happens on the UI thread.
     */
    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            _playDelegate.play();
        }
    };

    private final Runnable _pauseRunnable = new Runnable() {
        @Override
        public void run() {
            _playDelegate.pause();
        }
    };

    private final Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            // Pausing first matters, because release frees the player only when the state is not
            // PLAYING.
            _playDelegate.pause();
            _playDelegate.release();
        }
    };

    // Back from full screen: take up the position where the full-screen video stopped.
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // Resumes of other activities, or resumes with no pending full-screen trip, are
            // ignored.
            if (activity == _context.getActivity() && _inFullscreen) {
                _inFullscreen = false;
                // The handler removes itself, so later resumes of the same activity do nothing.
                _activityLifecycleService.getActivityResumedSignal().remove(this);
                final int position = FullscreenVideoActivity.takeLastPosition(_model);
                // Only a position of zero or more is applied. Otherwise the inline video is left
                // as it was.
                if (position >= 0) {
                    // A release while away may have cleared the URI, so it is set again before
                    // seeking.
                    setVideoUri();
                    _videoView.seekTo(position);
                }
            }
        }
    };

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            togglePlay();
            return true;
        }
    };

    public VideoOverlayView(CollectionContext context, Article article, VideoOverlayViewModel model,
                            ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(context, article, model.getData());
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _model = model;
        _activityLifecycleService = activityLifecycleService;
        _tracker = new VideoOverlayTracker(_overlay, article);

        _videoView = new CustomVideoView(context.getActivity());
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end goes through PlayDelegate.reset, which pauses, seeks back to 0
                // and then resets the play state.
                _playDelegate.reset();
            }
        });
        addView(_videoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        _controls = new CustomVideoControls(context.getActivity());
        _controls.setVideoView(_videoView);
        _controls.setListener(new CustomVideoControls.Listener() {
            @Override
            public void onTogglePlay() {
                togglePlay();
            }

            @Override
            public void onToggleFullscreen() {
                goFullscreen();
            }
        });
        // Added after the video, the control bar draws on top of it along the bottom edge.
        addView(_controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Each override below calls super first and then posts its video action. Near and unfocus
        // pause the video; far, outside and exit-far release it; auto-start plays it.
        final OverlayLifecycleDelegate delegate = new OverlayLifecycleDelegate(this, _overlay.autoStart,
                _overlay.autoStartDelay, context, _executor, signalFactory) {
            @Override
            public void onAutoStart() {
                _threadUtils.runOnUiThread(_playRunnable);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                _threadUtils.runOnUiThread(_pauseRunnable);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                _threadUtils.runOnUiThread(_releaseRunnable);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.runOnUiThread(_releaseRunnable);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.runOnUiThread(_releaseRunnable);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                _threadUtils.runOnUiThread(_pauseRunnable);
            }
        };
        // Nothing is loaded before playing, so the view is ready at once.
        delegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        _lifecycleDelegate = delegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    private void setVideoUri() {
        // The URI is set at most once until release clears the flag, so repeated plays do not
        // reload the video.
        if (!_videoUriSet) {
            _videoView.setVideoURI(_overlay.uri);
            _videoUriSet = true;
        }
    }

    private void togglePlay() {
        // Any state other than PLAYING leads to play.
        if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
            _playDelegate.pause();
        } else {
            _playDelegate.play();
        }
    }

    private void goFullscreen() {
        // State and position are read before pause, because pause changes the state the
        // full-screen activity is meant to resume from.
        final boolean wasPlaying = _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING;
        final int position = _videoView.getCurrentPosition();
        _playDelegate.pause();

        // The view model goes to the media manager, while the position and playing flag travel as
        // intent extras.
        _mediaManager.setFullscreenVideoOverlay(_model);
        _inFullscreen = true;
        // The handler is added here and removes itself on the first matching resume.
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        final Activity activity = _context.getActivity();
        final Intent intent = new Intent(activity, FullscreenVideoActivity.class);
        intent.putExtra(FullscreenVideoActivity.EXTRA_POSITION, position);
        intent.putExtra(FullscreenVideoActivity.EXTRA_PLAYING, wasPlaying);
        activity.startActivity(intent);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Reports nothing, so containers that sum their children's estimates add nothing for the
        // video.
        return 0;
    }

    /**
     * Keeps the play state of ContentPlayDelegate and moves the video to match it.
     */
    private class PlayDelegate extends ContentPlayDelegate {
        PlayDelegate() {
            super(VideoOverlayView.this);
        }

        @Override
        public boolean play() {
            // Taking the focus stops whatever else was playing.
            _mediaManager.setFocusContent(VideoOverlayView.this, _context.getFragment());
            // The URI is set here on the first play or after a release.
            setVideoUri();
            // Playback is started even if the state is already PLAYING. Only a real state change
            // is tracked below.
            _videoView.start();
            final boolean changed = super.play();
            if (changed) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getCurrentPosition());
            }
            return changed;
        }

        @Override
        public boolean pause() {
            if (_videoView.isPlaying()) {
                _videoView.pause();
            }
            // The state goes through super.pause even when the video was not playing. A pause is
            // tracked only when the state changed.
            final boolean changed = super.pause();
            if (changed) {
                _tracker.trackVideoPause(_videoView.getCurrentPosition());
            }
            return changed;
        }

        @Override
        public boolean reset() {
            // Without a URI there is no video to pause or seek.
            if (_videoUriSet) {
                _videoView.pause();
                _videoView.seekTo(0);
            }
            return super.reset();
        }

        @Override
        public void release() {
            // A playing video keeps its player; otherwise it is freed and set up again on play.
            if (getPlayState() != PlayState.PLAYING && _videoUriSet) {
                _videoView.stopPlayback();
                _videoUriSet = false;
                // This calls super.reset rather than this.reset, because the player is already
                // stopped and the override's pause and seek would have nothing to act on.
                super.reset();
            }
        }
    }
}
