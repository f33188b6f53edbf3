/*
 * Base of the drawable files an article lists: each keeps the resolved local Uri, the manifest
 * href and the declared size, all fixed at construction.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * A file of an article that is drawn: a tile's content or thumbnail, or an image of an overlay.
 */
public abstract class Asset {
    /**
     * The local file, resolved against the article root.
     */
    public final Uri uri;
    /**
     * The href relative to the article root, as listed in the manifest.
     */
    public final String source;
    /**
     * The declared size in pixels; 0x0 when the article does not declare one.
     */
    public final Dimension size;

    /**
     * Protected, so only the subclasses (HTML, PDF, raster) are built;
     * ArticleXmlReader.createAsset picks among them.
     */
    protected Asset(Uri uri, String source, Dimension size) {
        this.uri = uri;
        this.source = source;
        this.size = size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + source;
    }
}
