/*
 * Turns visibility and focus callbacks of the overlay lifecycle into load and unload requests on a
 * WebOverlayView. Each callback first lets the base class do its own handling, then routes through
 * postExclusively. That method cancels whichever of the two fixed runnables is still queued and
 * posts the new one. So a quick near-then-outside sequence ends unloaded and never loads in
 * between.
 */
package com.adobe.ayv.content.delegates;

import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.overlays.OverlayLifecycleDelegate;
import com.adobe.ayv.content.overlays.web.WebOverlayView;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

/**
 * Lifecycle of a web overlay. Without auto-start the page loads as soon as the overlay is near or
 * in view; with auto-start it loads when the auto-start fires (in view, focused, after the delay),
 * and it is unloaded on unfocus so that it starts again on the next focus. Outside the window it
 * is always unloaded. Loads and unloads run on the UI thread, and only the latest one requested
 * runs.
 */
public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {
    private final WebOverlayView _webOverlayView;
    private final boolean _shouldAutoStart;
    private final ThreadUtils _threadUtils;
    /**
     * Serialises the remove, remove, post sequence. Without it, two callers could interleave their
     * removals and posts and leave both runnables queued.
     */
    private final Object _loadContentLock = new Object();

    /**
     * Fixed runnable instances, so pending posts can be found and removed by identity.
     */
    private final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private final Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    WebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean shouldAutoStart, final int autoStartDelay,
                                final CollectionContext context, final Executor executor,
                                final SignalFactory signalFactory, final ThreadUtils threadUtils) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
        _webOverlayView = webOverlayView;
        // Kept here because each callback decides on its own whether auto-start governs loading.
        _shouldAutoStart = shouldAutoStart;
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayLifecycleDelegate.onAutoStart()");
        // With auto-start on, this is the only path that loads, since onNear and onInView skip
        // loading in that case.
        postExclusively(_loadRunnable);
    }

    @Override
    public void onNear(final int subPriority, final WindowLocation location) {
        super.onNear(subPriority, location);
        if (!_shouldAutoStart) {
            postExclusively(_loadRunnable);
        }
    }

    @Override
    public void onInView() {
        super.onInView();
        if (!_shouldAutoStart) {
            postExclusively(_loadRunnable);
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        // Unloads whether or not auto-start is on, and cancels any load still queued from onNear
        // or onInView.
        postExclusively(_unloadRunnable);
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        // Same as onOutside: a pending load is dropped in favour of the unload.
        postExclusively(_unloadRunnable);
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Only with auto-start. Unloading here lets the next focus fire auto-start again and
        // reload. Without auto-start the page stays loaded while it is near.
        if (_shouldAutoStart) {
            postExclusively(_unloadRunnable);
        }
    }

    /**
     * Removes both pending runnables before posting, so only the latest request runs.
     */
    private void postExclusively(final Runnable exclusiveRunnable) {
        synchronized (_loadContentLock) {
            _threadUtils.removeUiThreadRunnable(_unloadRunnable);
            _threadUtils.removeUiThreadRunnable(_loadRunnable);
            // Posted with no delay. Because both runnables were removed just before, at most one
            // of the two is ever pending.
            _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
        }
    }
}
