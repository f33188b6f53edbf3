/*
 * Creates the lifecycle delegates for HTML asset views and web overlay views, passing each
 * argument straight to the delegate's constructor. It holds no state, so one instance can serve
 * every caller.
 */
package com.adobe.ayv.content.delegates;

import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.content.HtmlAssetView;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.overlays.web.WebOverlayView;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {
    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    /**
     * HtmlAssetLifecycleDelegate's constructor is package-private, so code outside this package
     * creates that delegate through this method.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(final HtmlAssetView htmlAssetView, final LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils) {
        return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory, threadUtils);
    }

    /**
     * The auto-start flag, delay, context and executor are passed through unchanged.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(final WebOverlayView webOverlayView, final boolean shouldAutoStart,
                                                                         final int autoStartDelay, final CollectionContext context, final Executor executor, 
                                                                         final SignalFactory signalFactory, final ThreadUtils threadUtils) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, context, executor, signalFactory, threadUtils);
    }
}
