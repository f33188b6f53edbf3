/*
 * Link settings copied from an OpenLinkAction, plus the optional up and down images kept as both a
 * resolved Uri and a raw href; any of these may be null.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * A link area, optionally with images for its up and down states; shown as a button.
 */
public class HyperlinkOverlay extends Overlay {
    public Uri uri;
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;
    public Uri upStateAssetUri;
    public String upStateAssetSource;
    public Uri downStateAssetUri;
    public String downStateAssetSource;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
