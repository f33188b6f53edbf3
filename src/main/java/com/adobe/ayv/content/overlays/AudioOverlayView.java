/*
 * Builds the view for an audio overlay: an ImageView button whose image follows the play state of
 * an AudioPlayable. An anonymous OverlayLifecycleDelegate attaches the view when it is near or in
 * view and detaches it when it is far, outside or exiting far. Attaching subscribes to state
 * changes and starts a background decode of the first play and pause assets; their arrival raises
 * the ready state from PARTIAL to FULL. Taps and auto-start both go through togglePlayback, which
 * registers the playable with the MediaPlaybackManager before playing it.
 */
package com.adobe.ayv.content.overlays;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.delegates.IPlayable;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.MediaUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * An audio overlay: a play/pause button. A tap (or auto-start) makes its AudioPlayable the
 * background playable of the MediaPlaybackManager, which keeps playing when the reader moves on
 * and is controlled from its notification; the next tap pauses it. The button shows the overlay's
 * pause image while playing and its play image otherwise.
 */
public class AudioOverlayView extends OverlayFrameView<AudioOverlay> implements HasOnGestureListener {
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaPlaybackManager _mediaManager;
    private final BitmapFactory _bitmapFactory;
    private final BitmapUtils _bitmapUtils;
    private final OverlayLifecycleDelegate _delegate;
    private final ImageView _buttonView;
    private final AudioPlayable _playable;

    // Touched on the UI thread only.
    private RefCountedBitmap _playImage;
    private RefCountedBitmap _pauseImage;
    /**
     * Set when a decode starts and cleared on release. The decode callback checks it to drop
     * bitmaps that arrive after release, and loadImages checks it to avoid a second decode.
     */
    private boolean _imagesRequested;

    /**
     * One fixed instance is reused by every state callback instead of allocating a runnable per
     * change.
     */
    private final Runnable _updateButtonRunnable = new Runnable() {
        @Override
        public void run() {
            updateButton();
        }
    };

    private final Runnable _togglePlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            togglePlayback();
        }
    };

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Toggles directly, whereas auto-start posts the same toggle to the UI thread.
            togglePlayback();
            return true;
        }
    };

    public AudioOverlayView(CollectionContext context, Article article, AudioOverlay overlay,
                            BackgroundExecutor executor, ActivityLifecycleService activityLifecycleService,
                            ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaManager,
                            BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory) {
        super(context, article, overlay);
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaManager = mediaManager;
        _bitmapFactory = bitmapFactory;
        _bitmapUtils = bitmapUtils;

        // A rebuilt view takes over the playable that is still playing this overlay in the background.
        final AudioPlayable background = mediaManager.getBackgroundAudioPlayable();
        // The comparison is by identity, so only the very same overlay object adopts the
        // background playable; an equal but different object gets a new one.
        _playable = (background != null && background.getAudioOverlay() == overlay)
                ? background : new AudioPlayable(overlay, article, mediaUtils);

        _buttonView = new ImageView(context.getActivity());
        _buttonView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_buttonView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // onAutoStart skips the base implementation and toggles only when not already playing. So
        // auto-start never pauses a playable that this view adopted while it was playing.
        _delegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, context, executor,
                signalFactory) {
            @Override
            public void onAutoStart() {
                if (_playable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
                    _threadUtils.runOnUiThread(_togglePlaybackRunnable);
                }
            }

            @Override
            public void onInView() {
                super.onInView();
                attach();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                attach();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                detach();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                detach();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                detach();
            }
        };
        // Exposes this delegate through the inherited _lifecycleDelegate field.
        _lifecycleDelegate = _delegate;
        // Starts at PARTIAL; the button shows platform icons until loadImages delivers the decoded
        // images and raises the state to FULL.
        _delegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
        // Shows the icon for the playable's current state, so a view rebuilt during background
        // playback starts on the pause icon.
        updateButton();
    }

    private void togglePlayback() {
        final IPlayable playDelegate = _playable.getPlayDelegate();
        if (playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
            playDelegate.pause();
        } else {
            // Registering before play makes this playable the one detach leaves running and the
            // one a rebuilt view adopts.
            _mediaManager.setBackgroundAudioPlayable(_playable);
            playDelegate.play();
        }
        // Refreshed directly as well, because the state callback is cleared while detached.
        updateButton();
    }

    /**
     * Near or in view: listen to the playable and load the button images.
     */
    private void attach() {
        _playable.setStateChangedCallback(new Runnable() {
            @Override
            public void run() {
                // Posted because the button and image fields are touched only on the UI thread.
                _threadUtils.runOnUiThread(_updateButtonRunnable);
            }
        });
        // loadImages returns early once a decode has been requested. Attach runs from both onNear
        // and onInView, yet decoding happens only once.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadImages();
                updateButton();
            }
        });
    }

    /**
     * Leaving: drop the images and stop listening. A playable that is not playing in the
     * background is freed.
     */
    private void detach() {
        _playable.setStateChangedCallback(null);
        // Compared by identity. If another playable, or none, is the background one, this one is
        // released; a playable still registered as the background one keeps running.
        if (_mediaManager.getBackgroundAudioPlayable() != _playable) {
            _playable.getPlayDelegate().release();
        }
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseImages();
            }
        });
    }

    private void loadImages() {
        if (_imagesRequested) {
            return;
        }
        _imagesRequested = true;
        // Only the first asset of each list is used. A null or empty list gives null, decode turns
        // that into a null bitmap, and the platform icon stays.
        final Asset playAsset = firstAsset(_overlay.playAssets);
        final Asset pauseAsset = firstAsset(_overlay.pauseAssets);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final RefCountedBitmap play = decode(playAsset);
                final RefCountedBitmap pause = decode(pauseAsset);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!_imagesRequested) {
                            // Released while decoding.
                            releaseBitmap(play);
                            releaseBitmap(pause);
                            return;
                        }
                        _playImage = play;
                        _pauseImage = pause;
                        updateButton();
                        // FULL is reached even if both decodes gave null, since updateButton falls
                        // back to platform icons.
                        _delegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }
                });
            }
        });
    }

    private void releaseImages() {
        // Clearing the flag lets a decode still in flight discard its bitmaps, and lets the next
        // attach decode again.
        _imagesRequested = false;
        // The drawable is cleared before the bitmaps are released, so the view is not left showing
        // a released bitmap.
        _buttonView.setImageDrawable(null);
        releaseBitmap(_playImage);
        releaseBitmap(_pauseImage);
        _playImage = null;
        _pauseImage = null;
        _delegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
    }

    private RefCountedBitmap decode(Asset asset) {
        // Runs on the executor thread; decodes from the path of the asset's URI. Returns null when
        // the asset or its uri is missing.
        return (asset != null && asset.uri != null) ? _bitmapFactory.decodeFile(asset.uri.getPath()) : null;
    }

    private static void releaseBitmap(RefCountedBitmap bitmap) {
        if (bitmap != null) {
            bitmap.release();
        }
    }

    private static Asset firstAsset(List<Asset> assets) {
        return (assets != null && !assets.isEmpty()) ? assets.get(0) : null;
    }

    /**
     * Shows the pause image while playing and the play image otherwise; without an image the
     * platform's play/pause icon stands in.
     */
    private void updateButton() {
        final boolean playing = _playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING;
        final RefCountedBitmap image = playing ? _pauseImage : _playImage;
        if (image != null && image.getBitmap() != null) {
            _buttonView.setImageBitmap(image.getBitmap());
        } else {
            _buttonView.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Relies on the declaration order of LifecycleState: every state declared before NEAR
        // estimates 0, since images are loaded only from near onward.
        if (lifecycleState.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
            return 0;
        }
        int estimate = 0;
        for (Asset asset : new Asset[] { firstAsset(_overlay.playAssets), firstAsset(_overlay.pauseAssets) }) {
            if (asset != null && asset.size != null) {
                // Each sized asset adds its own estimate: two sized assets count twice, and an
                // asset without a size adds nothing even though it may still be decoded.
                estimate += _bitmapUtils.getEstimatedBitmapSizeInBytes(asset.size.width, asset.size.height);
            }
        }
        return estimate;
    }
}
