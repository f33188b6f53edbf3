/*
 * Stand-in for the PDF engine's bitmap cache (the engine is not served). It only counts the
 * documents it is told about and its releases.
 */
package com.adobe.reader;

public class ARBitmapPool {
    private int _documentCount = 0;
    private int _releaseCount = 0;

    public synchronized void onNewPDFDocument() {
        _documentCount++;
    }

    public synchronized void releaseResource() {
        _releaseCount++;
    }

    public synchronized int getDocumentCount() {
        return _documentCount;
    }

    public synchronized int getReleaseCount() {
        return _releaseCount;
    }
}
