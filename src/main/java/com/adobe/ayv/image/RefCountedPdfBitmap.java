/*
 * Subtype of RefCountedBitmap that lets callers tell PDF renderer copies apart; it adds no
 * behavior of its own.
 */
package com.adobe.ayv.image;

import android.graphics.Bitmap;

/**
 * A ref-counted copy of a bitmap that a PDF renderer produced.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    RefCountedPdfBitmap(final Bitmap bitmap, final BitmapPool pool) {
        super(bitmap, pool);
    }
}
