/*
 * Builds one view per child overlay through the given OverlayFactory and data store, and adds each
 * one at its unscaled bounds. Only then are they all registered with a ContainerLifecycleDelegate.
 * Later calls fan out to the children: setArticleScale places them again through
 * OverlayFrameView.layOut, setLayerType forwards to each child, and the memory estimate sums
 * theirs. The view keeps only the article; it keeps no state data of its own once built.
 */
package com.adobe.ayv.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a multi-state overlay: a frame holding the views of the state's child overlays,
 * each placed by its bounds. A container delegate passes its lifecycle and focus on to the
 * children; it is as ready as its least ready child (FULL with no children). A state is no overlay
 * of its own: getData is null, and it registers with no binding service.
 */
public class StateView extends FrameLayout implements IOverlayView {
    private final Article _article;
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final ContainerLifecycleDelegate _lifecycleDelegate;

    public StateView(final CollectionContext context, final Article article, final MultiStateOverlay.State state,
                     final IOverlayDataStore dataStore, final OverlayFactory overlayFactory,
                     final ArticleViewUtils articleViewUtils, final ThreadUtils threadUtils,
                     final SignalFactory signalFactory) {
        super(context.getActivity());
        _article = article;
        // The null second argument is the binding action service, so nothing in this state is
        // registered for bindings.
        _lifecycleDelegate = new ContainerLifecycleDelegate(this, null, false, 0, null, null, signalFactory);

        // A state with no children list is allowed and leaves the frame empty.
        if (state.children != null) {
            for (Overlay child : state.children) {
                final IOverlayView childView = overlayFactory.contentForOverlay(context, article, child, dataStore);
                if (childView == null) {
                    continue;
                }
                // A child without bounds is added with zero size at the origin instead of failing.
                final Rect bounds = child.bounds != null ? child.bounds : new Rect();
                final LayoutParams params = new LayoutParams(bounds.width(), bounds.height());
                params.leftMargin = bounds.left;
                params.topMargin = bounds.top;
                addView(childView.getView(), params);
                _children.add(childView);
            }
        }
        // Children are handed to the delegate only after every child view has been built and
        // added.
        for (IOverlayView child : _children) {
            _lifecycleDelegate.addChild(child);
        }
    }

    @Override
    public Overlay getData() {
        return null;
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

    /**
     * Places the children at the article's scale.
     */
    @Override
    public void setArticleScale(final float scale) {
        // Only the children's layout params change. The size of this frame itself is left to
        // whoever places it.
        OverlayFrameView.layOut(_children, scale);
    }

    @Override
    public boolean setLayerType(final int layerType) {
        boolean set = true;
        for (IOverlayView child : _children) {
            // The non-short-circuit &= still calls every child after one refuses. The result is
            // true only if all children accept, and it is true when there are none.
            set &= child.setLayerType(layerType);
        }
        return set;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // Zero when the state has no children.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }
}
