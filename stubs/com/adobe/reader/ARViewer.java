/*
 * Stand-in for the PDF engine's viewer (the engine is not served). It is never made: JNIInitializer
 * fails first. Posted work runs at once on the caller's thread; there is no cache to trim.
 */
package com.adobe.reader;

import android.content.Context;

import com.adobe.ayv.pdf.TetraPdfLibrary;

public class ARViewer {
    public ARViewer(final Context context, final TetraPdfLibrary library) {
    }

    public void postToWorkerThread(final Runnable runnable) {
        runnable.run();
    }

    public void trimCache(final ARDocViewManager docViewManagerExcluded) {
    }
}
