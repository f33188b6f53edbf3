/*
 * Base PDF library holding process-wide static state: the app context, a path-to-document map and
 * the current document. Subclass newPdfDocument returns cached documents with a reference added.
 * releasePdfDocument drops a reference, then closes and unmaps the document when the count reaches
 * zero. onGetPageBitmap keeps an extra reference on the document that rendered last.
 * releaseResources drops that reference and force-closes whatever remains in the map.
 */
package com.adobe.ayv.pdf;

import android.content.Context;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary {

    protected static boolean                         _initialized   = false;
    protected static Context                         _appContext    = null;
    protected static PdfDocument                     _currentPdf    = null;
    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap   = null;

    public PdfLibrary(final Context context) {
        if (context == null) {
            throw new NullPointerException("context was null");
        }

        _appContext = context;
        // The map is static, so building a new library replaces it and forgets documents created
        // by earlier instances.
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public synchronized void releasePdfDocument(final PdfDocument pdfDoc) {
        // Does nothing until a subclass sets _initialized, and does nothing for null, which covers
        // the case where there is no current document yet.
        if (_initialized && pdfDoc != null) {
            if (pdfDoc.Release() == 0) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
                pdfDoc.close();
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    public synchronized void onGetPageBitmap(final PdfDocument pdfDoc) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());
        // Moves the extra reference to the newly rendering document. For example, A is held by a
        // caller and renders, going to 2 refs; B is held and renders, so A drops back to 1 and B
        // rises to 2.
        releasePdfDocument(_currentPdf);
        _currentPdf = pdfDoc;
        _currentPdf.AddRef();
    }

    public synchronized void releaseResources() {
        if (_initialized) {
            // release current / last active PdfDocument
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            // release all allocated PdfDocument objects
            if (!_pdfDocMap.isEmpty()) {

                // Anything left after the current document is released is reported as a leak and
                // closed regardless of its reference count, and the map is cleared.
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());
                Iterator<Map.Entry<String, PdfDocument>> itr = _pdfDocMap.entrySet().iterator();
                while(itr.hasNext()) {
                    PdfDocument pdfDoc = itr.next().getValue();
                    pdfDoc.close();
                }
                _pdfDocMap.clear();

            }
        }
    }

    public PdfDocument getCurrentPdf() {
        return _currentPdf;
    }

    public abstract PdfDocument newPdfDocument(final String filePath);

    public abstract void postToWorkerThread(Runnable runnable);
}
