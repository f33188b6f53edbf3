package com.adobe.ayv.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;

import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.collectionview.view.CollectionDrawerLayout;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.ArticleScrollPosition;
import com.adobe.ayv.model.ScrollPosition;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Only the JavaScript-enabled lint warning is suppressed here.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    @Inject
    DeviceUtils _deviceUtils;

    private final LoadPriority.ContentType _contentType;
    // Needed for scroll memorisation functionality
    private final CollectionElement _collectionElement;

    private boolean _shouldNotifyContentHeightChanges;

    public HtmlAssetView(CollectionContext collectionContext, CollectionElement collectionElement, Uri contentUri, LoadPriority.ContentType contentType, String namedAnchor, SignalFactory signalFactory, boolean isInlineAsset) {
        // collectionElement is dereferenced here, before any other check, so a null element throws
        // NullPointerException, not the IllegalArgumentException below.
        super(collectionContext, collectionElement.getContentElement(), "HTMLArticle", isInlineAsset);

        if(contentUri == null)
            throw new IllegalArgumentException("Uri is null");

        this._contentType = contentType;
        this._namedAnchor.set(namedAnchor);
        this._uri = contentUri;

        setContentDescription(collectionElement.getContentElement().getTitle());

        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // The injected factory and thread utils are read inside the constructor, so they must
        // already be set when it runs; otherwise this line throws NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, this._contentType, signalFactory, this._threadUtils);
        _lifecycleDelegate.addVisibilityBlocker(this);

        // Must be assigned before the saved-scroll restore below, which reads it.
        this._collectionElement = collectionElement;

        // A named anchor takes precedence; the saved scroll position is restored only when no
        // anchor was given.
        if(this._namedAnchor.get() == null)
            scrollToLastSavedPosition();
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(String anchor){
        // Throws on any thread other than the main thread.
        if(!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");

        // Escape the anchor so it stays inside the JavaScript string literal
        String escapedAnchor = anchor == null ? null : anchor.replace("\\", "\\\\").replace("\"", "\\\"");
        String js = "window.location.hash=\"" + escapedAnchor + "\";";
        // Below API 19 the hash is set in place through a javascript: URL. From 19 on, the anchor
        // is stored and the content reloaded instead.
        if (Build.VERSION.SDK_INT < 19) {
            loadUrl("javascript:" + js);
        } else {
            // The raw anchor is stored here, not the escaped one.
            _namedAnchor.set(anchor);
            reloadContent();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (this._shouldNotifyContentHeightChanges) {
            int contentHeight = this.getContentHeight();
            int thisHeight = this.getHeight();
            if (contentHeight > 0 && thisHeight > 0) {
                this._shouldNotifyContentHeightChanges = false;
            }
        }
    }

    // Saves the unscaled scroll position of the element once the content has loaded.
    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Repeat calls with an unchanged position are ignored completely, including the super
        // call.
        if(scrollX != oldScrollX || scrollY != oldScrollY) {
            super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
            // Positions are saved only after loading, so scrolling during load never overwrites
            // the stored position.
            if (this._hasLoaded && this._collectionElement != null ) {


                // The offset is stored unscaled, e.g. scrollY 300 at scale factor 2.0 gives 150.
                float pixelOffset = (float) scrollY / getWebViewClient_2().getScaleFactor();

                ScrollPosition scrollPosition = new ArticleScrollPosition((int) pixelOffset,getWebViewClient_2().getInitialScaleFactor());
                this._collectionElement.setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", scrollY, scrollPosition);
            }
        }
    }

    /**
     * Set on ACTION_DOWN and kept for every later event of the same gesture.
     */
    private boolean _forceRejectGesture = false;

    /*
     * When the event is the beginning of a user gesture (MotionEvent.ACTION_DOWN) and it
     * is on the left side (range 0 to SWIPE_OPEN_THRESHOLD from rawX=0) of the screen,
     * the gesture is treated as the "open sidebar" gesture.
     * In which case, the web view does not consume the event, so it goes to the underlying
     * view, thus allowing the sidebar to open.
     *
     * Note: Passing events up (to underlying views) is done by returning "false" which make the web
     * view no longer consume the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Since getting here means its a "DOWN" motion event, that is the beginning of a new gesture.
            if (motionEvent.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD) {
                this._forceRejectGesture = true;
            } else {
                this._forceRejectGesture = false;
            }
        }

        // When rejecting, super.onTouchEvent is never called, so the web view sees none of the
        // gesture.
        return !this._forceRejectGesture && super.onTouchEvent(motionEvent);
    }

    public void scrollToLastSavedPosition()
    {
        // Throws ClassCastException if the stored position is not an ArticleScrollPosition. A null
        // position skips the restore.
        ArticleScrollPosition scrollPosition = (ArticleScrollPosition) this._collectionElement.getScrollPosition();
        if (scrollPosition != null) {
            int pixelOffset = scrollPosition.getPixelOffset();
            // A NaN scale factor falls back to device density. For example, offset 150 at density
            // 1.5 scrolls to 225. The offset is truncated to int before scaling.
            float scaleFactor = Float.isNaN(scrollPosition.getScaleFactor()) ? this._deviceUtils.getDeviceDensity() : scrollPosition.getScaleFactor();
            int scrollY = (int)(pixelOffset * scaleFactor);

            DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", scrollY, scaleFactor, pixelOffset);

            // Only the vertical position is restored; X is always 0.
            this.scrollTo(0, scrollY);
        }
    }
}
