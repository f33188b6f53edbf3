/*
 * Keeps one asset's rendered bitmap in step with its lifecycle state and, for a scalable renderer,
 * with the viewport and zoom. Lifecycle callbacks and viewport changes all lead to loadContent on
 * the UI thread. There, wantsContent decides whether to unload, re-prioritise a pending render,
 * keep the current bitmap or ask for a new one. The render future's callback returns through
 * _uiExecutor to onRendered, which accepts the result only if it is still the pending request and
 * content is still wanted, and releases it otherwise. The view holds one reference to the shown
 * bitmap and releases it when it is replaced or unloaded.
 */
package com.adobe.ayv.content;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegate;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.ayv.signal.SignalFactory;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * Shows the bitmap its renderer makes of one asset, stretched to the view's bounds.
 * <p>
 * The lifecycle drives it: within the window (FAR, NEAR, IN_VIEW) a render is asked for at the
 * lifecycle's load priority; OUTSIDE and EXIT_FAR cancel the render and release the bitmap. The
 * ready state is FULL while a bitmap is shown and NONE otherwise.
 * <p>
 * With a scalable renderer (a PDF viewport layer) it renders only in view, zoomed in beyond the
 * base layer, and then only the visible part: see {@link #setScalingFactor}. Viewports are given
 * in this view's own, unscaled coordinates.
 */
public class AssetView extends View implements IContent, IScalableContent {
    protected final Asset _asset;
    protected final IRenderer _renderer;
    protected final LoadPriority.ContentType _contentType;

    /**
     * Subclasses may replace it with a delegate of their own that calls loadContent and
     * unloadContent.
     */
    protected ContentLifecycleDelegate _lifecycleDelegate;

    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the command inline when already on the main thread and posts it otherwise. Work
     * arriving from lifecycle or renderer threads therefore touches the view's fields only on the
     * UI thread.
     */
    private final Executor _uiExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                _uiHandler.post(command);
            }
        }
    };
    /**
     * Filtering smooths the bitmap when it is scaled into its destination rect.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // Touched on the UI thread only.
    private RefCountedBitmap _bitmap = null;
    /**
     * The area of the view, in view coordinates, that the shown bitmap covers; null means the
     * whole view.
     */
    private Rect _bitmapRect = null;
    /**
     * The outstanding request; onRendered compares futures against it to tell which result is
     * current.
     */
    private ListenableFuture<RefCountedBitmap> _pendingRender = null;
    /**
     * The visible area the pending render was asked for; it becomes _bitmapRect when that render
     * arrives.
     */
    private Rect _pendingRect = null;

    // Viewport of a scalable renderer, in this view's coordinates.
    private Rect _viewport = null;
    /**
     * Above 1, a scalable renderer adds detail.
     */
    private float _scalingFactor = 1.0f;

    public AssetView(final Activity activity, final Asset asset, final IRenderer renderer,
                     final LoadPriority.ContentType contentType, final SignalFactory signalFactory) {
        super(activity);
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _lifecycleDelegate = new AssetLifecycleDelegate(contentType, signalFactory);
    }

    /**
     * The bitmap shown, or null.
     */
    public Bitmap getBitmap() {
        return _bitmap != null ? _bitmap.getBitmap() : null;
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
        // Only the three standard layer types are accepted; anything else returns false and leaves
        // the layer type as it was.
        if (layerType == LAYER_TYPE_NONE || layerType == LAYER_TYPE_SOFTWARE || layerType == LAYER_TYPE_HARDWARE) {
            setLayerType(layerType, null);
            return true;
        }
        return false;
    }

    /**
     * The bytes the bitmap takes in the given state: the asset's size at 4 bytes a pixel within
     * the window (for a viewport layer, the visible part in view only), 0 outside it.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        if (!isLoadingState(lifecycleState)) {
            return 0;
        }
        if (_renderer.isScalable()) {
            if (lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW || _viewport == null) {
                return 0;
            }
            // Example: a 500x400 viewport at scaling factor 2 gives 1000 * 800 * 4 = 3,200,000
            // bytes.
            return Math.round(_viewport.width() * _scalingFactor) * Math.round(_viewport.height() * _scalingFactor) * 4;
        }
        // The view size is used unless the asset declares a positive size; a 1024x768 asset gives
        // 1024 * 768 * 4 = 3,145,728 bytes whatever the view's size.
        int width = getWidth();
        int height = getHeight();
        if (_asset != null && _asset.size != null && _asset.size.width > 0 && _asset.size.height > 0) {
            width = _asset.size.width;
            height = _asset.size.height;
        }
        return width * height * 4;
    }

    @Override
    public void setScalingFactor(final float scalingFactor, final float minimumScalingFactor, final Rect viewport, final boolean fastTransition) {
        // The minimum scaling factor is not used here.
        updateViewport(viewport, scalingFactor, fastTransition);
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean fastTransition) {
        // Keeps the current zoom and moves only the viewport.
        updateViewport(viewport, _scalingFactor, fastTransition);
    }

    /**
     * Asks for a render when the content should show and none is shown or pending. Runs on the UI
     * thread.
     */
    public void loadContent() {
        // Once content is no longer wanted, this call unloads, so loadContent covers both
        // directions.
        if (!wantsContent()) {
            unloadContent();
            return;
        }
        if (_pendingRender != null) {
            // Still waiting: only the priority may have changed. A finished render's result is on
            // its way to onRendered.
            if (!_pendingRender.isDone()) {
                // With AbstractRenderer, this reschedules the same unfinished task rather than
                // starting a second render.
                _renderer.requestRender(_lifecycleDelegate.getLoadPriority());
            }
            return;
        }
        // A shown bitmap is kept, unless the renderer is scalable and its visible area has moved
        // since that bitmap was rendered.
        if (_bitmap != null && (!_renderer.isScalable() || sameRect(_bitmapRect, visibleViewport()))) {
            return;
        }

        if (_renderer.isScalable()) {
            final Rect visible = visibleViewport();
            // Example: an asset declared 2048 wide in a view 1024 wide gives sx = 2. At zoom 3, a
            // visible rect (0,0,512,512) then reaches the renderer as (0,0,1024,1024) with scaling
            // factor 3 / 2 = 1.5.
            final float sx = declaredScale();
            _renderer.setViewport(scaleRect(visible, sx), _scalingFactor / sx);
            _pendingRect = visible;
        } else {
            _pendingRect = null;
        }

        final ListenableFuture<RefCountedBitmap> future = _renderer.requestRender(_lifecycleDelegate.getLoadPriority());
        _pendingRender = future;
        // Both branches of the callback run through _uiExecutor, so they change the pending fields
        // on the UI thread only.
        Futures.addCallback(future, new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                onRendered(future, result);
            }

            @Override
            public void onFailure(Throwable t) {
                // The failure of a superseded request leaves the newer pending one alone.
                if (_pendingRender == future) {
                    _pendingRender = null;
                }
                // Cancellation is the normal end of an unload or a viewport change, so it is not
                // logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.e(DpsLogCategory.RENDERER, t, "AssetView render failed: %s", _renderer);
                }
            }
        }, _uiExecutor);
    }

    /**
     * Cancels the pending render and releases the bitmap. Runs on the UI thread.
     */
    public void unloadContent() {
        if (_pendingRender != null) {
            // Cancels the renderer's current task, which is the one pending here.
            _renderer.cancel();
            _pendingRender = null;
        }
        if (_bitmap != null) {
            // Gives back the view's one reference.
            _bitmap.release();
            _bitmap = null;
            _bitmapRect = null;
            invalidate();
        }
        // Set even when nothing was shown, so the state is NONE after every unload.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final RefCountedBitmap shown = _bitmap;
        // A recycled bitmap is skipped rather than drawn.
        if (shown != null && !shown.getBitmap().isRecycled()) {
            // A whole-content bitmap stretches over the full view; a viewport bitmap is scaled
            // into the rect it was rendered for.
            final Rect dst = _bitmapRect != null ? _bitmapRect : new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(shown.getBitmap(), null, dst, _paint);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a scalable renderer depends on the view's size, through the visible area and the
        // declared scale, so only it re-evaluates.
        if (_renderer.isScalable()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadContent();
                }
            });
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + _contentType + ", " + _renderer + ")";
    }

    private void onRendered(final ListenableFuture<RefCountedBitmap> future, final RefCountedBitmap result) {
        // A request that was cancelled or replaced in the meantime fails the identity check. Its
        // result is released here, since no one else holds it.
        if (future != _pendingRender || !wantsContent()) {
            // Superseded or no longer wanted.
            if (result != null) {
                result.release();
            }
            return;
        }
        _pendingRender = null;
        // A null result leaves the old bitmap and ready state untouched; pending is already
        // cleared, so a later loadContent may ask again.
        if (result == null) {
            DpsLog.w(DpsLogCategory.RENDERER, "AssetView render returned no bitmap: %s", _renderer);
            return;
        }

        // The old bitmap stays on screen until its replacement arrives, and is released only then.
        if (_bitmap != null) {
            _bitmap.release();
        }
        _bitmap = result;
        _bitmapRect = _pendingRect;
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        // The viewport may have moved while rendering.
        if (_renderer.isScalable()) {
            loadContent();
        }
    }

    private void updateViewport(final Rect viewport, final float scalingFactor, final boolean fastTransition) {
        // Copied, so that later changes to the caller's Rect do not move this view's viewport.
        _viewport = viewport != null ? new Rect(viewport) : null;
        _scalingFactor = scalingFactor;
        // During a fast transition only the values are stored; a render follows on a later call
        // without the flag, or on any other loadContent.
        if (_renderer.isScalable() && !fastTransition) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A render for the old viewport is cancelled first, so loadContent asks for
                    // the new area instead of waiting.
                    if (_pendingRender != null) {
                        _renderer.cancel();
                        _pendingRender = null;
                    }
                    loadContent();
                }
            });
        }
    }

    private boolean wantsContent() {
        final IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        if (!_renderer.isScalable()) {
            return isLoadingState(state);
        }
        // A viewport layer adds detail only in view and zoomed in beyond the base layer.
        final Rect visible = visibleViewport();
        // Example: in view at zoom 1.0 this returns false, so loadContent unloads the detail
        // bitmap and the base layer shows alone.
        return state == IContentLifecycle.LifecycleState.IN_VIEW && visible != null && !visible.isEmpty()
                && _scalingFactor > 1.0f;
    }

    private Rect visibleViewport() {
        if (_viewport == null || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        final Rect visible = new Rect(_viewport);
        // intersect clips the copy to the view and returns false when the two do not overlap; a
        // viewport (900,0,1200,600) on a 1000x800 view becomes (900,0,1000,600).
        return visible.intersect(0, 0, getWidth(), getHeight()) ? visible : null;
    }

    /**
     * Declared units per view pixel.
     */
    private float declaredScale() {
        // Falls back to 1 when either width is unknown, so viewports pass through unscaled.
        if (_asset != null && _asset.size != null && _asset.size.width > 0 && getWidth() > 0) {
            return (float) _asset.size.width / getWidth();
        }
        return 1.0f;
    }

    private static Rect scaleRect(final Rect rect, final float scale) {
        // Each edge is rounded on its own, so the width may differ by one from the rounded width.
        return new Rect(Math.round(rect.left * scale), Math.round(rect.top * scale),
                Math.round(rect.right * scale), Math.round(rect.bottom * scale));
    }

    private static boolean sameRect(final Rect a, final Rect b) {
        // Two nulls count as equal; a null and a rect do not.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isLoadingState(final IContentLifecycle.LifecycleState state) {
        // Every other state, including OUTSIDE and EXIT_FAR, counts as not loading.
        return state == IContentLifecycle.LifecycleState.FAR
                || state == IContentLifecycle.LifecycleState.NEAR
                || state == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    private void runOnUiThread(final Runnable runnable) {
        _uiExecutor.execute(runnable);
    }

    /**
     * Loads within the window and unloads outside it; the renderer is released on exit.
     */
    protected class AssetLifecycleDelegate extends ContentLifecycleDelegate {

        protected AssetLifecycleDelegate(final LoadPriority.ContentType contentType, final SignalFactory signalFactory) {
            super(AssetView.this, contentType, signalFactory);
        }

        /**
         * The base delegate records the state and priority first; each override then re-evaluates
         * through loadContent, which reads them back.
         */
        @Override
        public void onFar(final int subPriority, final WindowLocation location) {
            super.onFar(subPriority, location);
            update();
        }

        @Override
        public void onNear(final int subPriority, final WindowLocation location) {
            super.onNear(subPriority, location);
            update();
        }

        @Override
        public void onInView() {
            super.onInView();
            update();
        }

        @Override
        public void onOutside() {
            super.onOutside();
            update();
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            // The unload runs first and cancels through the renderer; only then is the renderer
            // itself released.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unloadContent();
                    _renderer.release();
                }
            });
        }

        /**
         * Every state reaches loadContent, which decides whether to load or unload.
         */
        private void update() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadContent();
                }
            });
        }
    }
}
