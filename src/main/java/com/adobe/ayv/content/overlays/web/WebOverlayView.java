/*
 * Web view that shows one interactive overlay described by a WebviewOverlay. The constructor
 * copies the overlay's uri, scale-to-fit, transparency and interaction flags into the inherited
 * web view state, builds an OverlayTracker, and gets a lifecycle delegate from the injected
 * factory. Pinch scaling reaches the view through setScalingFactor, which scales it around its
 * top-left corner and resizes its layout by the inverse factor. Scrolling is ignored while the
 * shared gesture detector reports a scale in progress.
 */
package com.adobe.ayv.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import com.adobe.ayv.analytics.OverlayTracker;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.WebviewOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.content.IScalableContent;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.ayv.content.overlays.IOverlayDataStore;
import com.adobe.ayv.content.overlays.IOverlayView;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Represents a view that displays an interactive overlay from the service.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    private final WebviewOverlay _overlay;
    private final OverlayTracker _tracker;
    private float _localScalingFactor;
    private int _origWidth;
    private int _origHeight;


    public WebOverlayView(final CollectionContext context, final Article article, final WebviewOverlay overlay, final IOverlayDataStore overlayDataStore, final SignalFactory signalFactory, final ThreadUtils threadUtils) {


        super(context, article, overlay.id, article.isMigrated());

        _overlay = overlay;

        _tracker = new OverlayTracker(_overlay, article);

        this._uri = _overlay.uri;


        _scaleContentToFit = _overlay.scaleContentToFit;

        _useTransparentBackground = _overlay.useTransparentBackground;

        _userInteractionEnabled = _overlay.userInteractionEnabled;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }


        // Needs _contentLifecycleDelegateFactory to already hold a value when the constructor
        // reaches this line. The view then registers itself as a visibility blocker on the new
        // delegate.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _context, _backgroundExecutor, signalFactory, threadUtils);
        _lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(_overlay.isTrustedContent);


        // Scale around the top-left corner
        setPivotX(0);
        setPivotY(0);
    }

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }


    @Override
    public Article getArticle() {
        return (Article) _contentElement;
    }

    @Override
    public void scrollBy(final int x, final int y) {
        // Dropping scrolls during a scale keeps the scroll offset from moving while
        // setScalingFactor changes the view's scale.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(final int x, final int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float currentScalingFactor, final Rect parentViewport, final boolean onScaleEnd) {
        final float prevScaleFactor = _localScalingFactor;
        // The factor is relative to the anchor: anchor 2.0 and current 3.0 give 1.5. On the first
        // call the previous value is the field's default 0, so any nonzero factor is applied.
        _localScalingFactor = currentScalingFactor / anchorScalingFactor;
        if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
            setScaleX(_localScalingFactor);
            setScaleY(_localScalingFactor);

            if (getLayoutParams() != null) {
                // The original sizes are captured the first time they are below 1 and reused
                // afterwards, so repeated scaling does not compound.
                if (_origHeight < 1) {
                    _origHeight = getLayoutParams().height;
                }
                if (_origWidth < 1) {
                    _origWidth = getLayoutParams().width;
                }

                // Dividing by the factor keeps the on-screen size about constant. An original 300
                // by 200 at factor 1.5 becomes a 200 by 133 layout, and the 1.5 scale draws it
                // back at roughly 300 by 200.
                getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
                getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
            }

        }
    }

    @Override
    public void setViewportWhenScaled(final Rect parentViewport, final boolean viewInMotion) {

        // no need to resize the viewport associated with this view

    }

    public OverlayTracker getTracker() {
        return _tracker;
    }


}
