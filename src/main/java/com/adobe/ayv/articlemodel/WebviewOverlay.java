/*
 * Settings come from the scaleToFit, transparent, interactive and trusted attributes; only
 * interactive defaults to true.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * A web page (a file of the article or a URL) shown in a web view.
 */
public class WebviewOverlay extends Overlay {
    public Uri uri;
    public boolean scaleContentToFit;
    public boolean useTransparentBackground;
    /**
     * Defaults to true here and in the reader, so any present value other than true turns
     * interaction off.
     */
    public boolean userInteractionEnabled = true;
    /**
     * Trusted content may use the reading API of the page's script bridge.
     */
    public boolean isTrustedContent;

    public WebviewOverlay(String id) {
        super(id);
    }
}
