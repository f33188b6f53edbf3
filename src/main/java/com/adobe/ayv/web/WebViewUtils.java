/*
 * Applies one settings profile to a WebView and appends the viewer's version token to whatever
 * user agent the WebView already has.
 */
package com.adobe.ayv.web;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.adobe.ayv.utils.DeviceUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The web settings every web view of the viewer shares: JavaScript (the viewer's JavaScript
 * bridges need it), DOM storage, local file access, and a user agent that names the viewer
 * version.
 */
@Singleton
public class WebViewUtils {
    static final String USER_AGENT_PREFIX = "Viewer/";

    private final DeviceUtils _deviceUtils;

    @Inject
    public WebViewUtils(final DeviceUtils deviceUtils) {
        _deviceUtils = deviceUtils;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applyViewerConfig(final WebView webView) {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        final String userAgent = settings.getUserAgentString();
        final String viewerAgent = USER_AGENT_PREFIX + _deviceUtils.getClientVersion();
        // The contains check keeps repeated calls on the same WebView from appending the token
        // twice: an agent A becomes "A Viewer/" followed by the client version, and a second call
        // leaves it unchanged.
        if (userAgent == null || !userAgent.contains(viewerAgent)) {
            settings.setUserAgentString(userAgent == null ? viewerAgent : userAgent + " " + viewerAgent);
        }
    }
}
