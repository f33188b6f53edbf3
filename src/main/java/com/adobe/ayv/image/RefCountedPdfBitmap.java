package com.adobe.ayv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

/**
 * A ref-counted copy of a bitmap that a PDF renderer produced.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

    RefCountedPdfBitmap(final Bitmap bitmap, final Options options, final BitmapPool pool) {
        super(bitmap, options, pool);
    }
}
