package com.adobe.ayv.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegate;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a multi-state overlay: a frame holding the views of the state's child overlays,
 * each placed by its bounds. Its lifecycle and focus are passed on to the children, and it is as
 * ready as its least ready child (FULL with no children).
 */
public class StateView extends FrameLayout implements IContent {
    private final MultiStateOverlay.State _state;
    private final Article _article;
    private final ThreadUtils _threadUtils;
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final StateLifecycleDelegate _lifecycleDelegate;

    // Held here because signals keep their handlers weakly.
    private final Signal.Handler<IContent> _childReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent child) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _lifecycleDelegate.updateReadyState();
                }
            });
        }
    };

    public StateView(final CollectionContext context, final Article article, final MultiStateOverlay.State state,
                     final IOverlayDataStore dataStore, final OverlayFactory overlayFactory,
                     final ArticleViewUtils articleViewUtils, final ThreadUtils threadUtils,
                     final SignalFactory signalFactory) {
        super(context.getActivity());
        _state = state;
        _article = article;
        _threadUtils = threadUtils;
        _lifecycleDelegate = new StateLifecycleDelegate(signalFactory);

        if (state.children != null) {
            for (Overlay child : state.children) {
                final IOverlayView childView = overlayFactory.contentForOverlay(context, article, child, dataStore);
                if (childView == null) {
                    continue;
                }
                final Rect bounds = child.bounds != null ? child.bounds : new Rect();
                final LayoutParams params = new LayoutParams(bounds.width(), bounds.height());
                params.leftMargin = bounds.left;
                params.topMargin = bounds.top;
                addView(childView.getView(), params);
                _children.add(childView);
            }
        }
        _lifecycleDelegate.updateReadyState();
    }

    public MultiStateOverlay.State getState() {
        return _state;
    }

    public Article getArticle() {
        return _article;
    }

    public List<IOverlayView> getChildren() {
        return _children;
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
    void setArticleScale(final float scale) {
        OverlayFrameView.layOut(_children, scale);
    }

    @Override
    public boolean setLayerType(final int layerType) {
        boolean set = true;
        for (IOverlayView child : _children) {
            set &= child.setLayerType(layerType);
        }
        return set;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    private class StateLifecycleDelegate extends ContentLifecycleDelegate {

        StateLifecycleDelegate(final SignalFactory signalFactory) {
            super(StateView.this, LoadPriority.ContentType.OVERLAY, signalFactory);
        }

        @Override
        public void onOutside() {
            super.onOutside();
            for (IOverlayView child : _children) {
                child.getLifecycleDelegate().onOutside();
            }
        }

        @Override
        public void onFar(final int subPriority, final WindowLocation location) {
            super.onFar(subPriority, location);
            for (IOverlayView child : _children) {
                watch(child);
                child.getLifecycleDelegate().onFar(subPriority, location);
            }
        }

        @Override
        public void onNear(final int subPriority, final WindowLocation location) {
            super.onNear(subPriority, location);
            for (IOverlayView child : _children) {
                watch(child);
                child.getLifecycleDelegate().onNear(subPriority, location);
            }
        }

        @Override
        public void onInView() {
            super.onInView();
            for (IOverlayView child : _children) {
                watch(child);
                child.getLifecycleDelegate().onInView();
            }
        }

        @Override
        public void onExitFar() {
            super.onExitFar();
            for (IOverlayView child : _children) {
                child.getLifecycleDelegate().onExitFar();
            }
        }

        @Override
        public void onFocus() {
            super.onFocus();
            for (IOverlayView child : _children) {
                child.getLifecycleDelegate().onFocus();
            }
        }

        @Override
        public void onUnfocus() {
            super.onUnfocus();
            for (IOverlayView child : _children) {
                child.getLifecycleDelegate().onUnfocus();
            }
        }

        /**
         * A child drops its handlers on exit-far, so the handler is added again on each return.
         */
        private void watch(final IOverlayView child) {
            child.getLifecycleDelegate().addReadyToDisplayHandler(_childReadyHandler);
        }

        void updateReadyState() {
            ReadyState least = ReadyState.FULL;
            for (IOverlayView child : _children) {
                final ReadyState childState = child.getLifecycleDelegate().getReadyState();
                if (childState.ordinal() < least.ordinal()) {
                    least = childState;
                }
            }
            setReadyState(least);
        }
    }
}
