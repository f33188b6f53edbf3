/*
 * The Asset kind that ArticleXmlReader chooses for hrefs ending in .html or .htm.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * An HTML page; an article whose only tile holds one is shown in a web view.
 */
public class HtmlAsset extends Asset {
    public HtmlAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
