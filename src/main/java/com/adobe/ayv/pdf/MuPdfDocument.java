/*
 * PDF document backed by a MuPDF core that renders page regions synchronously into pooled bitmaps.
 * The constructor opens the file and counts pages, recording failure in _opened instead of
 * throwing. getPageBitmapSync renders one request at a time, guarded by the inherited
 * _renderPending flag, and makes this the library's current document. close marks the document
 * closed and hands destruction of the native core to the library's worker thread.
 */
package com.adobe.ayv.pdf;

import android.graphics.Bitmap;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.BitmapPool;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.mupdf.MuPDFCore;

public class MuPdfDocument extends PdfDocument {

    // MuPDF core
    private MuPDFCore   _muPdfCore     = null;
    /**
     * Used only to detect and log an empty document; the page count is not checked when rendering.
     */
    private int         _numPages      = 0;
    private final BitmapPool      _bitmapPool;

    public MuPdfDocument(final MuPdfLibrary pdfLib, final BitmapPool bitmapPool, final String filePath) {
        super(pdfLib, filePath);
        _bitmapPool = bitmapPool;

        // create MuPdfCore
        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception e) {
            _opened = false;
        }

        // A file that opens but reports zero pages is logged as invalid yet still counts as
        // opened.
        if (!_opened || _numPages == 0) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        // The core is destroyed later on the worker thread, so close returns before native
        // resources are freed.
        _pdfLibrary.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    /**
     * Asynchronous rendering does nothing in this class, so callers must use getPageBitmapSync.
     */
    @Override
    public void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest) {
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {

        RefCountedBitmap refBitmap = null;
        if (!_opened) {
            return refBitmap;
        }

        // compareAndSet makes a second concurrent call fail fast rather than draw in parallel with
        // the first on the same core.
        if (!_renderPending.compareAndSet(false, true)) {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        // make this the library's current document
        _pdfLibrary.onGetPageBitmap(this);

        // The bitmap matches the requested source rectangle, not the full page, so only that
        // region is drawn.
        Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());
        try {
            refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null) {
                // render the bitmap
                int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
                int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);
                _muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, pageW, pageH, request.srcRect.left, request.srcRect.top, request.srcRect.width(),
                                    request.srcRect.height(), request.isOverlay);
                // Thread.interrupted also clears the interrupt flag, so a cancelled render returns
                // null and its bitmap goes back through release.
                if (Thread.interrupted()) {
                    // This render call has been cancelled. Discard the bitmap.
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } finally {
            // Runs on every exit, including a rethrown OutOfMemoryError, so a failed render never
            // leaves later calls locked out.
            _renderPending.set(false);
        }

        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap() {
        // Only clears the flag; a draw already in progress is not stopped.
        _renderPending.set(false);
    }

    private void closeInternal() {
        if (_muPdfCore != null) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
