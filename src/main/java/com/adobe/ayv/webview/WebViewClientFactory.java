/*
 * Creates InAppBrowserClient instances for an optional article; as an injected singleton it gives
 * tests a single seam for swapping how the client is built.
 */
package com.adobe.ayv.webview;

import com.adobe.ayv.model.Article;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the web view clients, so that their creation can be replaced in tests.
 */
@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    /**
     * @param article the article the browser was opened from, or null.
     */
    public InAppBrowserClient createInAppBrowserClient(final Article article) {
        return new InAppBrowserClient(article);
    }
}
