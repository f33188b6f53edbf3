/*
 * Extends the basic lifecycle tracking for an HTML asset view. It loads the view's content when
 * the view comes near or into view, and unloads it when the view goes outside, exits far, or loses
 * focus while outside the window. Entering FAR keeps the inherited behavior and posts nothing.
 * Load and unload requests are posted to the UI thread, and posting one first withdraws any load
 * or unload still pending, so only the most recent request runs.
 */
package com.adobe.ayv.content.delegates;

import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.HtmlAssetView;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
    private final HtmlAssetView _htmlAssetView;
    private final ThreadUtils _threadUtils;
    /**
     * Guards the remove-then-post sequence so two threads cannot interleave and leave both a load
     * and an unload pending.
     */
    private final Object _loadContentLock = new Object();

    /**
     * These runnables are kept as fields so the same instances can be passed to
     * removeUiThreadRunnable to withdraw them.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };

    HtmlAssetLifecycleDelegate(final HtmlAssetView htmlAssetView, final LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(htmlAssetView, contentType, signalFactory);
        _htmlAssetView = htmlAssetView;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView() {
        // The superclass updates the state, location and load priority before the load is posted.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        loadContent();
    }

    @Override
    public void onNear(final int subPriority, final WindowLocation location) {
        super.onNear(subPriority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        loadContent();
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        unloadContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // Still within the window: keep the content and reload it next time instead of unloading
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _htmlAssetView.forceNextReload();
        } else {
            // Reached when the state is OUTSIDE or EXIT_FAR, the only states at or below OUTSIDE
            // in the enum order.
            unloadContent();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void postExclusively(Runnable exclusiveRunnable) {
        synchronized (_loadContentLock) {
            // Example: onNear followed by onOutside before the UI thread runs leaves only the
            // unload pending, so the content is never loaded.
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
        }
    }

    private void removeSupercededCallbacks() {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
