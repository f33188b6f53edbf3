package com.adobe.ayv.pdf;

import android.graphics.Rect;

import com.adobe.ayv.image.RefCountedPdfBitmap;

/**
 * Class encapsulating the bitmap and error code for a bitmap request
 */
public class PdfPageBitmapResponse {
    /**
     * -1 until the renderer fills in a status.
     */
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}
