/*
 * Layers up to three asset views of one content in a full-size frame and drives them as a single
 * piece of content. Its lifecycle delegate forwards each lifecycle and focus step to every layer
 * through ContainerLifecycleDelegate.bring and hands each layer the layer-ready handler. When a
 * layer reports a change, updateLayers runs on the main thread. It sets the foreground's alpha and
 * the background's visibility, then publishes one combined ready state. Memory estimates and layer
 * types are summed or set across all layers, while scaling reaches only the viewport layer, when
 * there is one.
 */
package com.adobe.ayv.content;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegate;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.overlays.ContainerLifecycleDelegate;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks up to three layers of one content: a background (thumbnail), the foreground (the full
 * asset) and a viewport layer (the zoomed-in part of a PDF). The foreground fades in over the
 * background once it is drawn, and the background is hidden after the fade.
 * <p>
 * Its lifecycle is passed on to every layer. It is PARTIAL when only the background is ready and
 * FULL when the foreground is. Scaling goes to the viewport layer.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent {
    /**
     * Fade time used when the constructor gets a negative value. Zero turns the fade off, since
     * updateLayers only animates when the duration is above zero.
     */
    public static final int DEFAULT_CROSSFADE_MS = 300;

    protected final AssetView _background;
    protected final AssetView _foreground;
    protected final AssetView _viewport;
    /**
     * The non-null layers, bottom to top (background, foreground, viewport). Every per-layer loop
     * goes through this list, so a missing layer is simply skipped.
     */
    protected final List<AssetView> _layers = new ArrayList<>();
    private final int _crossfadeMs;
    /**
     * Used to move layer-ready work onto the main thread, because updateLayers changes views and
     * their animations.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Created last in the constructor, after _layers is filled, since its callbacks walk that
     * list.
     */
    protected ContentLifecycleDelegate _lifecycleDelegate;

    // Held here because signals keep their handlers weakly.
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // A layer may report readiness from another thread. Main-thread calls run updateLayers
            // directly and all others are posted, so view state is only changed on the UI thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                updateLayers();
            } else {
                _uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLayers();
                    }
                });
            }
        }
    };

    /**
     * @param crossfadeMs the fade time; -1 for the default.
     */
    public CrossfadeView(final Activity activity, final LoadPriority.ContentType contentType,
                         final AssetView background, final AssetView foreground, final AssetView viewport,
                         final SignalFactory signalFactory, final int crossfadeMs) {
        super(activity);
        _background = background;
        _foreground = foreground;
        _viewport = viewport;
        // Example: -1 gives 300 ms, while 0 stays 0 and makes updateLayers show the foreground at
        // once.
        _crossfadeMs = crossfadeMs < 0 ? DEFAULT_CROSSFADE_MS : crossfadeMs;

        // Adding order is drawing order: a later child draws on top, so the viewport layer covers
        // the foreground, which covers the background.
        for (AssetView layer : new AssetView[] { background, foreground, viewport }) {
            if (layer != null) {
                _layers.add(layer);
                addView(layer.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // The foreground starts transparent only when there is a background to show through. A
        // lone foreground is visible at once and is never faded.
        if (_background != null && _foreground != null) {
            _foreground.getView().setAlpha(0f);
        }

        _lifecycleDelegate = new CrossfadeLifecycleDelegate(contentType, signalFactory);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Every layer is asked, even after one refuses. The result is true only if all accepted,
        // and true when there are no layers.
        boolean set = true;
        for (AssetView layer : _layers) {
            set &= layer.setLayerType(layerType);
        }
        return set;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // With no layers the estimate is 0.
        int estimate = 0;
        for (AssetView layer : _layers) {
            estimate += layer.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public void setScalingFactor(final float scalingFactor, final float minimumScalingFactor, final Rect viewport, final boolean fastTransition) {
        // Without a viewport layer, scaling calls are dropped. Background and foreground are never
        // scaled from here.
        if (_viewport != null) {
            _viewport.setScalingFactor(scalingFactor, minimumScalingFactor, viewport, fastTransition);
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean fastTransition) {
        if (_viewport != null) {
            _viewport.setViewportWhenScaled(viewport, fastTransition);
        }
    }

    /**
     * Shows the foreground (fading it in when in view) once it is ready and hides the background
     * after that; shows the background again while the foreground is not ready.
     */
    private void updateLayers() {
        // Only FULL counts as ready. A layer that is PARTIAL is treated like NONE here.
        final boolean foregroundReady = _foreground != null
                && _foreground.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
        final boolean backgroundReady = _background != null
                && _background.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;

        if (_background != null && _foreground != null) {
            final View foreground = _foreground.getView();
            final View background = _background.getView();
            if (foregroundReady) {
                // An alpha already at 1 means the fade is done or was skipped. A repeated ready
                // dispatch then neither restarts it nor touches the background.
                if (foreground.getAlpha() < 1f) {
                    // Drops any fade still running, so the new animation or the direct set below
                    // starts from the current alpha without a second animator competing.
                    foreground.animate().cancel();
                    // Only content that is in view gets a visible fade. Content elsewhere jumps
                    // straight to opaque, so its background is hidden without waiting.
                    if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW && _crossfadeMs > 0) {
                        // The background is hidden in the end action rather than now, because
                        // until alpha reaches 1 it still shows through.
                        foreground.animate().alpha(1f).setDuration(_crossfadeMs).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                hideBackgroundIfCovered();
                            }
                        });
                    } else {
                        foreground.setAlpha(1f);
                        hideBackgroundIfCovered();
                    }
                }
            } else {
                // The foreground is no longer FULL: any fade is stopped, the foreground goes
                // transparent and the background is shown again, so the content never looks empty.
                foreground.animate().cancel();
                foreground.setAlpha(0f);
                background.setVisibility(View.VISIBLE);
            }
        }

        final IContentLifecycle.ReadyState state;
        // Combined state. Example: background FULL with foreground NONE gives PARTIAL. Foreground
        // FULL gives FULL whatever the background is. With no foreground, a FULL background alone
        // gives FULL. Nothing ready gives NONE.
        if (foregroundReady || (_foreground == null && backgroundReady)) {
            state = IContentLifecycle.ReadyState.FULL;
        } else if (backgroundReady) {
            state = IContentLifecycle.ReadyState.PARTIAL;
        } else {
            state = IContentLifecycle.ReadyState.NONE;
        }
        _lifecycleDelegate.setReadyState(state);
    }

    private void hideBackgroundIfCovered() {
        // Checked again at the end of the fade, because the foreground's state or alpha may have
        // changed while the animation ran. The background is hidden only if the foreground is
        // still FULL and fully opaque.
        if (_foreground.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL
                && _foreground.getView().getAlpha() >= 1f) {
            // INVISIBLE keeps the background in layout, so updateLayers can bring it back with
            // VISIBLE alone.
            _background.getView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passes every lifecycle step and focus change on to the layers.
     */
    protected class CrossfadeLifecycleDelegate extends ContentLifecycleDelegate {

        protected CrossfadeLifecycleDelegate(final LoadPriority.ContentType contentType, final SignalFactory signalFactory) {
            super(CrossfadeView.this, contentType, signalFactory);
        }

        @Override
        public void onOutside() {
            // The base handling runs first in every step, so the layers are brought to the state
            // this delegate has just taken.
            super.onOutside();
            applyToLayers();
        }

        @Override
        public void onFar(final int subPriority, final WindowLocation location) {
            super.onFar(subPriority, location);
            applyToLayers();
        }

        @Override
        public void onNear(final int subPriority, final WindowLocation location) {
            super.onNear(subPriority, location);
            applyToLayers();
        }

        @Override
        public void onInView() {
            super.onInView();
            applyToLayers();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            applyToLayers();
        }

        @Override
        public void onFocus() {
            super.onFocus();
            applyToLayers();
        }

        @Override
        public void onUnfocus() {
            super.onUnfocus();
            applyToLayers();
        }

        /**
         * Called after every lifecycle and focus step. Each layer is brought to this delegate's
         * current state and given _layerReadyHandler, so its readiness changes reach updateLayers.
         */
        private void applyToLayers() {
            for (AssetView layer : _layers) {
                ContainerLifecycleDelegate.bring(this, layer, true, _layerReadyHandler);
            }
        }
    }
}
