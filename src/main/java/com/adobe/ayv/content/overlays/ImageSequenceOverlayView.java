/*
 * Plays an image sequence in an ImageView, decoding each frame on the UI thread into the bitmap
 * carried by one Options object. An OverlayLifecycleDelegate subclass turns lifecycle events into
 * UI-thread runnables: near and in-view load the current frame, far, outside and exit-far release
 * it, unfocus pauses and auto-start plays. While playing, _nextFrameRunnable reposts itself every
 * FRAME_MS, and the activity's pause signal is watched only during that time. Taps toggle between
 * play and pause.
 */
package com.adobe.ayv.content.overlays;

import android.app.Activity;
import android.graphics.BitmapFactory.Options;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.ImageSequenceOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * An image sequence: its frames are decoded one at a time into a single reused bitmap and played
 * in a loop. It shows the first frame once near, plays on tap or auto-start while in view, pauses
 * on a second tap, on unfocus or when the activity pauses, and frees the bitmap when it leaves.
 */
public class ImageSequenceOverlayView extends OverlayFrameView<ImageSequenceOverlay> implements HasOnGestureListener {
    /**
     * 1000 / 12 in long arithmetic is 83, so frames advance about every 83 ms, just over 12 frames
     * per second.
     */
    static final long FRAME_MS = 1000 / 12;

    /**
     * The injected fields are filled by the inject call in the constructor, before the delegate
     * that takes _executor and _signalFactory is built.
     */
    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    private final BitmapUtils _bitmapUtils;
    private final ActivityLifecycleService _activityLifecycleService;
    private final ImageView _imageView;
    private final OverlayLifecycleDelegate _delegate;

    // Decode options holding the reused frame bitmap in inBitmap; null while nothing is loaded.
    private Options _options;
    /**
     * Index into _overlay.assets of the frame shown; reset to 0 on release, so a reload starts at
     * the first frame.
     */
    private int _frameIndex;
    /**
     * True from play until pause; _nextFrameRunnable checks it before each frame, so clearing it
     * ends the loop.
     */
    private boolean _playing;

    private final Runnable _nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (_playing) {
                // Wraps to the first frame: with 5 frames, index 4 goes to (4 + 1) % 5 = 0.
                showFrame((_frameIndex + 1) % _overlay.assets.size());
                // Reposts itself, so one post keeps the loop running until pause removes it or
                // clears _playing.
                _threadUtils.postOnUiThread(this, FRAME_MS, true);
            }
        }
    };

    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            play();
        }
    };

    private final Runnable _pauseRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
        }
    };

    // Shows the current frame when nothing is loaded yet; outside IN_VIEW it also stops playing.
    private final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Also runs on near, so a sequence that moved from IN_VIEW to NEAR stops playing but
            // keeps its frame.
            if (_delegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                pause();
            }
            // Decodes only when nothing is loaded, so repeated near or in-view events keep the
            // frame already shown instead of jumping back.
            if (_options == null) {
                showFrame(_frameIndex);
            }
        }
    };

    private final Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            // The signal is raised for any activity; only this overlay's own activity pauses it.
            if (activity == _context.getActivity()) {
                _threadUtils.runOnUiThread(_pauseRunnable);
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
            // A tap outside IN_VIEW can still pause, but play refuses to start unless the overlay
            // is in view.
            if (_playing) {
                pause();
            } else {
                play();
            }
            return true;
        }
    };

    public ImageSequenceOverlayView(CollectionContext context, Article article, ImageSequenceOverlay overlay,
                                    BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context, article, overlay);
        // Must run before the delegate below is built, since the delegate receives _executor and
        // _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _bitmapUtils = bitmapUtils;
        _activityLifecycleService = activityLifecycleService;

        _imageView = new ImageView(context.getActivity());
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each callback only posts a runnable with runOnUiThread, so all frame, bitmap and
        // play-state work happens on the UI thread.
        _delegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, context, _executor,
                _signalFactory) {
            @Override
            public void onAutoStart() {
                // Goes through play, which still checks for frames and IN_VIEW, so an auto-start
                // that fires after the overlay left view does nothing.
                _threadUtils.runOnUiThread(_playRunnable);
            }

            @Override
            public void onInView() {
                super.onInView();
                _threadUtils.runOnUiThread(_loadRunnable);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                _threadUtils.runOnUiThread(_loadRunnable);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                // Far, outside and exit-far all release the bitmap; only near and in-view load it.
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
                // Unfocus pauses but keeps the frame on screen; playback does not resume by itself
                // on refocus.
                _threadUtils.runOnUiThread(_pauseRunnable);
            }
        };
        _lifecycleDelegate = _delegate;
    }

    private boolean hasFrames() {
        // A null or empty frame list turns showFrame, play and the memory estimate into no-ops.
        return _overlay.assets != null && !_overlay.assets.isEmpty();
    }

    /**
     * Decodes the frame into the reused bitmap and shows it. Runs on the UI thread.
     */
    private void showFrame(int index) {
        if (!hasFrames()) {
            return;
        }
        final Asset frame = _overlay.assets.get(index);
        // The previous Options go in and the returned ones replace them, so the new frame's bitmap
        // is read from _options.inBitmap.
        _options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _delegate.getLifecycleState(), frame, _options);
        _frameIndex = index;
        _imageView.setImageBitmap(_options.inBitmap);
        // A null inBitmap clears the image and reports ready state NONE; any bitmap reports FULL.
        _delegate.setReadyState(_options.inBitmap != null ? IContentLifecycle.ReadyState.FULL : IContentLifecycle.ReadyState.NONE);
    }

    private void play() {
        // Refuses when already playing, so a second call never starts a second frame loop or adds
        // the handler twice.
        if (!_playing && hasFrames() && _delegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
            _playing = true;
            // The handler is attached here and removed in pause, so the signal only holds overlays
            // that are playing.
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _threadUtils.postOnUiThread(_nextFrameRunnable, FRAME_MS, true);
        }
    }

    private void pause() {
        if (_playing) {
            _playing = false;
            // Drops the pending frame post so no further frame is decoded.
            _threadUtils.removeUiThreadRunnable(_nextFrameRunnable);
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    private void release() {
        // Pauses first so no frame post decodes into the bitmap about to be recycled.
        pause();
        _imageView.setImageDrawable(null);
        if (_options != null && _options.inBitmap != null) {
            // Recycled only after the ImageView has let go of it on the line above.
            _options.inBitmap.recycle();
        }
        _options = null;
        _frameIndex = 0;
        _delegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // States ordered before NEAR count as zero, as do sequences with no frames or no declared
        // size for the first frame.
        if (!hasFrames() || lifecycleState.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()
                || _overlay.assets.get(0).size == null) {
            return 0;
        }
        // Only one bitmap is held at a time, so the first frame's declared size stands for the
        // whole sequence.
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.assets.get(0).size.width, _overlay.assets.get(0).size.height);
    }
}
