/*
 * Shows a button overlay as up to two stacked, full-size AssetViews, the normal and the down
 * image, and swaps their visibility from gestures. On down, the gesture listener shows the pressed
 * look, and a single tap up clicks the view. On up, it posts a delayed runnable that restores the
 * normal look; a new down or a cancel removes that runnable first. Both images are children of one
 * ContainerLifecycleDelegate, so they load and are counted in memory together, and a press changes
 * only visibility.
 */
package com.adobe.ayv.content.overlays;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.AssetView;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

/**
 * A button overlay (also a hyperlink): its normal image, swapped for the down image while it is
 * pressed. A tap clicks the view; the overlay binding service has hooked the click to the
 * overlay's bound actions (e.g. opening a link). Without images the button is an invisible area.
 */
public class ButtonOverlayView extends OverlayFrameView<ButtonOverlay> implements HasOnGestureListener {
    // How long the down image stays after the finger lifts, so a quick tap is seen.
    private static final long PRESS_FEEDBACK_MS = 100;

    private final ThreadUtils _threadUtils;
    private final AssetView _normalView;
    private final AssetView _downView;

    /**
     * A single shared instance, so removeUiThreadRunnable can find the pending release and cancel
     * it.
     */
    private final Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            showPressed(false);
        }
    };

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Without this, a second tap within the feedback delay would be released early by the
            // first tap's pending runnable.
            _threadUtils.removeUiThreadRunnable(_releaseRunnable);
            showPressed(true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // performClick returns whether a click listener handled the tap.
            return performClick();
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // The release waits PRESS_FEEDBACK_MS (100 ms), so even a very short tap shows the
            // down image.
            _threadUtils.postOnUiThread(_releaseRunnable, PRESS_FEEDBACK_MS, true);
            return true;
        }

        @Override
        public void onCancel() {
            // A cancelled gesture restores the normal look at once, with no delay.
            _threadUtils.removeUiThreadRunnable(_releaseRunnable);
            showPressed(false);
        }
    };

    public ButtonOverlayView(CollectionContext context, Article article, ButtonOverlay overlay,
                             IOverlayDataStore dataStore, RendererFactory rendererFactory,
                             SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(context, article, overlay);
        _threadUtils = threadUtils;

        // No auto start and zero delay; context and executor are passed as null.
        final ContainerLifecycleDelegate lifecycleDelegate = new ContainerLifecycleDelegate(this,
                context.getOverlayBindingActionService(), false, 0, null, null, signalFactory);
        // _lifecycleDelegate is declared by the superclass; this view fills it with the container
        // delegate.
        _lifecycleDelegate = lifecycleDelegate;

        _normalView = createAssetView(overlay.normalAsset, rendererFactory, signalFactory, lifecycleDelegate);
        _downView = createAssetView(overlay.downAsset, rendererFactory, signalFactory, lifecycleDelegate);
        // Sets the initial look: the normal image visible, the down image invisible.
        showPressed(false);
    }

    private AssetView createAssetView(Asset asset, RendererFactory rendererFactory, SignalFactory signalFactory,
                                      ContainerLifecycleDelegate lifecycleDelegate) {
        // A missing asset yields null, and every later use checks for it; with both images null
        // the button draws nothing but still takes gestures.
        if (asset == null) {
            return null;
        }
        final AssetView view = new AssetView(_context.getActivity(), asset,
                rendererFactory.rendererForAsset(_article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        // Each image fills the whole button, so the two overlap exactly.
        addView(view.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added as an active child, so the down image loads while hidden and is ready at the first
        // press.
        lifecycleDelegate.addChild(view);
        return view;
    }

    /**
     * Shows the down image while pressed, when there is one; otherwise the normal image stays.
     */
    private void showPressed(boolean pressed) {
        final boolean showDown = pressed && _downView != null;
        if (_downView != null) {
            // INVISIBLE rather than GONE keeps the hidden image laid out.
            _downView.getView().setVisibility(showDown ? View.VISIBLE : View.INVISIBLE);
        }
        if (_normalView != null) {
            _normalView.getView().setVisibility(showDown ? View.INVISIBLE : View.VISIBLE);
        }
        // setPressed also updates the view's own pressed drawable state.
        setPressed(pressed);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Both images count, since both stay loaded; estimates of 2000 and 3000, for example, give
        // 5000.
        int estimate = 0;
        if (_normalView != null) {
            estimate += _normalView.getMemoryEstimate(lifecycleState);
        }
        if (_downView != null) {
            estimate += _downView.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }
}
