/*
 * Builds its child overlay views once, in the constructor, through the injected OverlayFactory. It
 * places them on an inner FrameLayout and registers each one with a ContainerLifecycleDelegate.
 * The inner layer is sized from the union of the children's bounds and is rescaled together with
 * them in setArticleScale. A PanGestureListener built over this frame and that layer is handed out
 * through getOnGestureListener. The memory estimate is the sum of the children's estimates.
 */
package com.adobe.ayv.content.overlays;

import android.graphics.Rect;
import android.widget.FrameLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.ScrollableFrameOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A scrollable frame: its child overlays are laid out by their bounds on a content layer as large
 * as their union, and the reader pans the frame over that layer.
 */
public class ScrollableFrameOverlayView extends OverlayFrameView<ScrollableFrameOverlay> implements HasOnGestureListener {
    @Inject
    OverlayFactory _overlayFactory;

    private final FrameLayout _content;
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final Rect _contentBounds = new Rect();
    private final OnGestureListener _gestureListener;

    public ScrollableFrameOverlayView(CollectionContext context, Article article, ScrollableFrameOverlay overlay,
                                      SignalFactory signalFactory) {
        super(context, article, overlay);
        // Injection must come before the loop below, which uses _overlayFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Unlike StateView, this delegate is given the context's overlay binding action service.
        final ContainerLifecycleDelegate lifecycleDelegate = new ContainerLifecycleDelegate(this,
                context.getOverlayBindingActionService(), false, 0, null, null, signalFactory);
        _lifecycleDelegate = lifecycleDelegate;

        _content = new FrameLayout(context.getActivity());
        for (Overlay child : overlay.children) {
            final IOverlayView childView = _overlayFactory.contentForOverlay(context, article, child, null);
            // Overlays the factory cannot build are skipped, so they add nothing to the layer or
            // its size.
            if (childView == null) {
                continue;
            }
            final Rect bounds = child.bounds != null ? child.bounds : new Rect();
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
            params.leftMargin = bounds.left;
            params.topMargin = bounds.top;
            _content.addView(childView.getView(), params);
            lifecycleDelegate.addChild(childView);
            _children.add(childView);
            // Rect.union ignores empty rects, so a child with no bounds does not widen the content
            // area.
            _contentBounds.union(bounds);
        }
        // The layer is sized by right and bottom, not width and height, so it spans from the
        // origin: a lone child at (50, 50, 150, 150) still gets a 150 by 150 layer. With no
        // children the union stays empty and the layer is 0 by 0.
        addView(_content, new LayoutParams(_contentBounds.right, _contentBounds.bottom));
        _gestureListener = new PanGestureListener(this, _content);
    }

    @Override
    public void setArticleScale(float scale) {
        layOut(_children, scale);
        // The layer is scaled with its children so its size, and with it the pan limits, stays in
        // step with the scale.
        _content.setLayoutParams(new LayoutParams(
                Math.round(_contentBounds.right * scale), Math.round(_contentBounds.bottom * scale)));
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }
}
