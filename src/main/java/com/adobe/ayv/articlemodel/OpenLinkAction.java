/*
 * Immutable description of a link, built by ArticleXmlReader from an element's url, confirm and
 * openInApp attributes; both flags default to false when absent.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * Opens a link: within the publication, in the in-app browser or in another application.
 */
public class OpenLinkAction {
    /**
     * Null when the element has no url attribute.
     */
    public final Uri uri;
    /**
     * Ask the reader before leaving the application.
     */
    public final boolean requestNavigationConfirmation;
    /**
     * Open web links in the in-app browser rather than in another application.
     */
    public final boolean openInApplication;

    public OpenLinkAction(Uri uri, boolean requestNavigationConfirmation, boolean openInApplication) {
        this.uri = uri;
        this.requestNavigationConfirmation = requestNavigationConfirmation;
        this.openInApplication = openInApplication;
    }

    @Override
    public String toString() {
        return "OpenLinkAction:" + uri;
    }
}
