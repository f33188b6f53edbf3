/*
 * Base for a PDF document shared through reference counting by its library. The library adds and
 * releases references, sinks register to hear about finished page bitmaps, and _renderPending
 * marks a render in progress so subclasses can refuse overlapping ones. Subclasses set _opened and
 * implement the rendering methods.
 */
package com.adobe.ayv.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument {

    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;
    protected int _refCount = 0;

    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();

    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    protected volatile boolean _opened = false;

    public PdfDocument(final PdfLibrary pdfLibrary, final String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    public synchronized void AddRef() {
        _refCount++;
    }

    public synchronized int Release() {
        // Releasing below zero throws instead of going negative. The returned count lets the
        // library close the document once it reaches 0.
        if (_refCount <= 0) {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        _refCount--;
        return _refCount;
    }

    public synchronized void attachSink(final IPdfDocumentAdviseSink sink) {
        // Null sinks and sinks already registered are ignored, so each sink is notified at most
        // once per bitmap.
        if (sink != null && !_sinkList.contains(sink)) {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(final IPdfDocumentAdviseSink sink) {
        if (sink != null && _sinkList.contains(sink)) {
            _sinkList.remove(sink);
        }
    }

    public boolean open() {
        // Default behavior: do nothing.
        return true;
    }

    public boolean isOpened() {
        return _opened;
    }

    /**
     * Clears the pending-render flag as well, so a render interrupted by close does not block
     * later calls; subclasses call this first and then free their own resources.
     */
    public synchronized void close() {
        _renderPending.set(false);
        _opened = false;
    }

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

    public abstract void cancelGetPageBitmap();

    public String getFilePath() {
        return _filePath;
    }

    /**
     * Clears the pending flag before notifying. The sink list is copied under the lock so
     * callbacks run without holding it, and a sink can attach or detach during a callback without
     * disturbing the loop.
     */
    public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> sinkListCopy;
        synchronized (this) {
            sinkListCopy = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
        }

        for (IPdfDocumentAdviseSink s : sinkListCopy) {
            s.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }
}
