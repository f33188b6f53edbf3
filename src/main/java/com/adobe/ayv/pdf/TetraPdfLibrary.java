package com.adobe.ayv.pdf;

import android.content.Context;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

public class TetraPdfLibrary extends PdfLibrary{

    /**
     * Static, so every construction replaces the viewer shared by all instances.
     */
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context context) {
        super(context);
        // Loads the native library from the app's data directory. Its result decides whether this
        // instance can create documents.
        _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

        if(_initialized) {
            ARApp.init(_appContext);
            //ARViewer instance is needed to use the ARBitmapPool to cache bitmap
            _arViewer = new ARViewer(_appContext, this);
        } else {
            // Construction still succeeds. newPdfDocument then returns null and postToWorkerThread
            // drops its work.
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    /**
     * Entry point to create a new PDF document.
     * Documents are cached by file path and their reference count is increased on every call.
     * @param filePath path to PDF file
     * @return PDFDocument object, or null if the library is not initialized
     */
    @Override
    public synchronized PdfDocument newPdfDocument(String filePath) {
        PdfDocument pdfDoc = null;
        // The path is checked before the initialization check, so a bad path throws even when the
        // library is unusable.
        if (filePath == null || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        if(_initialized) {
            // The bitmap pool is told about every call, cached documents included.
            ARApp.getBitmapPool().onNewPDFDocument();

            // One document per path. Repeated calls for the same path return the same instance.
            pdfDoc = _pdfDocMap.get(filePath);
            if (pdfDoc == null) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

                pdfDoc = new TetraPdfDocument(this, filePath);
                _pdfDocMap.put(filePath, pdfDoc);
            }
            // Every call adds a reference, the first one included, so each caller owns one
            // reference.
            pdfDoc.AddRef();
        }
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj) {
        // Without a viewer the runnable is silently dropped.
        if (_arViewer != null) {
            _arViewer.postToWorkerThread(runnableObj);
        }
    }

    @Override
    public synchronized void releaseResources() {
        super.releaseResources();
        // Null excludes no view manager, so the whole cache is trimmed.
        trimCache(null);
        //To clean up the cachedBitmap
        ARApp.getBitmapPool().releaseResource();
    }

    public synchronized void trimCache(ARDocViewManager docViewManagerExcluded) {
        if (_arViewer != null) {
            _arViewer.trimCache(docViewManagerExcluded);
        }
    }
}
