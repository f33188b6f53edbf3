/*
 * The fallback Asset kind for any href that is neither PDF nor HTML.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * A bitmap image file (png, jpg...).
 */
public class RasterAsset extends Asset {
    public RasterAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
