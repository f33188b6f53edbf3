/*
 * Stand-in for the PDF engine's bitmap cache (the engine is not served). It is never reached:
 * JNIInitializer fails, so no engine document is made. It keeps no bitmaps.
 */
package com.adobe.reader;

public class ARBitmapPool {
    public void onNewPDFDocument() {
    }

    public void releaseResource() {
    }
}
