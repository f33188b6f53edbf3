/*
 * Stand-in for the PDF engine's viewer (the engine is not served). It runs posted work on one
 * worker thread; there is no cache to trim.
 */
package com.adobe.reader;

import android.content.Context;

import com.adobe.ayv.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ARViewer {
    private final ExecutorService _worker = Executors.newSingleThreadExecutor();

    public ARViewer(final Context context, final TetraPdfLibrary library) {
    }

    public void postToWorkerThread(final Runnable runnable) {
        _worker.execute(runnable);
    }

    public void trimCache(final ARDocViewManager docViewManagerExcluded) {
    }
}
