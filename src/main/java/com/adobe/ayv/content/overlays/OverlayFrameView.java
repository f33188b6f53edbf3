/*
 * Holds the shared state of frame-style overlay views (collection context, article and overlay
 * data) and exposes it through the IOverlayView accessors. Each subclass must assign
 * _lifecycleDelegate in its constructor, because getLifecycleDelegate returns the field as it
 * stands. The static layOut helper places children at a scale and is shared with StateView.
 */
package com.adobe.ayv.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;

import java.util.List;

/**
 * Base of the overlay views that are frames around their own content. Touches are not handled
 * here: taps and scrolls arrive through the central gesture detector (HasOnGestureListener).
 */
abstract class OverlayFrameView<T extends Overlay> extends FrameLayout implements IOverlayView {
    protected final CollectionContext _context;
    protected final Article _article;
    protected final T _overlay;

    // Set by each subclass constructor.
    protected IContentLifecycle _lifecycleDelegate;

    OverlayFrameView(CollectionContext context, Article article, T overlay) {
        super(context.getActivity());
        _context = context;
        _article = article;
        _overlay = overlay;
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
    }

    @Override
    public T getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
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
    public boolean setLayerType(int layerType) {
        // Only the three standard layer types are applied. Any other value is left alone and
        // reported as false, so callers can tell the request was refused.
        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE || layerType == LAYER_TYPE_NONE) {
            super.setLayerType(layerType, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means this frame never consumes a raw touch event, so the event goes
        // back to the parent views.
        return false;
    }

    /**
     * Places each child overlay at its bounds times the article's scale, as the top-level overlays
     * are placed, and passes the scale on to it.
     */
    static void layOut(List<IOverlayView> children, float scale) {
        for (IOverlayView child : children) {
            // A child without bounds gets an empty Rect, so it is laid out at size zero at the
            // origin instead of failing.
            final Rect bounds = child.getData().bounds != null ? child.getData().bounds : new Rect();
            // Size and offsets are each rounded on their own: bounds (10, 20, 110, 70) at scale
            // 1.5 give a 150 by 75 view at margins (15, 30).
            final LayoutParams params = new LayoutParams(
                    Math.round(bounds.width() * scale), Math.round(bounds.height() * scale));
            params.leftMargin = Math.round(bounds.left * scale);
            params.topMargin = Math.round(bounds.top * scale);
            child.getView().setLayoutParams(params);
            // Passing the scale on lets nested containers lay out their own children the same way.
            child.setArticleScale(scale);
        }
    }
}
