/*
 * The Asset kind for an href ending in .pdf; the page attribute, default 0, picks which page of
 * the file it stands for.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * One page of a PDF file.
 */
public class PdfAsset extends Asset {
    /**
     * The page drawn, counted from 0.
     */
    public final int pageIndex;

    public PdfAsset(Uri uri, String source, Dimension size, int pageIndex) {
        super(uri, source, size);
        this.pageIndex = pageIndex;
    }
}
