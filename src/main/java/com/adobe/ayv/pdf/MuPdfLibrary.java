/*
 * MuPDF-based PDF library. It starts a worker thread at construction and blocks until that thread
 * is ready. It caches one reference-counted document per file path and forwards posted tasks, such
 * as teardown of native document cores, to the worker.
 */
package com.adobe.ayv.pdf;

import android.content.Context;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {

    @Inject
    static BitmapPool _bitmapPool;

    /**
     * Static, so every instance posts to the most recently started worker.
     */
    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(final Context context) {
        super(context);

        // initialize MuPDF library resource
        // prepare worker thread for selected actions
        _initialized = true;
        Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        // wait until worker thread is ready for task
        synchronized(readySignal) {
            try {
                // isReady is checked in a loop while holding the signal's monitor, so a notify
                // that comes before this thread waits is not missed. An interrupt ends the wait
                // silently, even if the worker is not ready yet.
                while(!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch (InterruptedException e) {}
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(final String filePath) {

        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // check if we have an instance of this particular pdf document already
        MuPdfDocument pdfDoc = (MuPdfDocument)_pdfDocMap.get(filePath);
        if (pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }
        // A reference is added on every call, whether the document is cached or new, so each
        // caller must release it once through releasePdfDocument.
        pdfDoc.AddRef();
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj) {
        _workerThread.post(runnableObj);
    }
}
