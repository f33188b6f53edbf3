package com.adobe.ayv.pdf;

import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

/**
 * At most one bitmap request can be in flight per document, guarded by _renderPending.
 */
public class TetraPdfDocument extends PdfDocument {
    /*
     * This field holds the reference to a PageView which is a class to
     * communicate with the PDF renderer and return required bitmap.
     * The PDFDocument holds the reference to the PageView so the open/close of the PDFDocument
     * reflects on the open/close of the underlying PDF document held by PageView.
     */
    private final PageView _pageView;

    public TetraPdfDocument(final TetraPdfLibrary pdfLib, final String filePath) {
        super(pdfLib, filePath);
        // The PageView gets this document, so renderer callbacks such as onOpened can reach it.
        _pageView = new PageView(this);
    }

    /**
     * Method to close the Document object and the underlying document held by the PageView.
     */
    @Override
    public synchronized void close() {
        super.close();
        _pageView.closeDocument();
    }

    /**
     * Throws IllegalStateException when the document has no library.
     */
    public void postToWorkerThread(Runnable runnableObj) {
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary) _pdfLibrary).postToWorkerThread(runnableObj);
        } else {
            throw new IllegalStateException("_pdfLibrary is null");
        }
    }

    /**
     * Method to get Bitmap Asynchronously. Only one request may be pending at a time.
     * @param request The PdfPageBitmapRequest object to help in bitmap rendering
     */
    @Override
    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {
        // Only the call that flips the flag from false to true may render. It stays set until
        // cancelGetPageBitmap clears it.
        if (_renderPending.compareAndSet(false, true)) {
            // The library is notified before any rendering starts.
            _pdfLibrary.onGetPageBitmap(this);

            // Until onOpened sets _opened, every request goes through openDocument rather than
            // getPageBitmap.
            if (!_opened) {
                //Open the document and render
                _pageView.openDocument(request);
            } else {
                //Render document
                _pageView.getPageBitmap(request);
            }
        } else {
            // Reached whenever a prior request is still marked pending.
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
    }

    @Override
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request) {
        // Always returns null. This document only renders through getPageBitmapAsync.
        return null;
    }

    /*
     * API to cancel the engines GetPageBitmap request
     */
    @Override
    public void cancelGetPageBitmap() {
        // getAndSet clears the flag, so the next async request is accepted. The engine is asked to
        // cancel only if something was actually pending.
        if (_renderPending.getAndSet(false)) {
            _pageView.cancelGetPageBitmap();
        }
    }

    /**
     * Does nothing when there is no library.
     */
    public void trimCache(final ARDocViewManager docViewManagerExcluded) {
        if (_pdfLibrary != null) {
            ((TetraPdfLibrary)_pdfLibrary).trimCache(docViewManagerExcluded);
        }
    }

    public void onOpened() {
        _opened = true;
    }

    public PageView getPageView() {
        return _pageView;
    }
}
