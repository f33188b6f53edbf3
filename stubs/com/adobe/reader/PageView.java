/*
 * Stand-in for the PDF engine's page view (the engine is not served). It is never reached:
 * JNIInitializer fails, so no engine document is made. It parses and draws nothing.
 */
package com.adobe.reader;

import com.adobe.ayv.pdf.PdfPageBitmapRequest;
import com.adobe.ayv.pdf.TetraPdfDocument;

public class PageView {
    public PageView(final TetraPdfDocument document) {
    }

    public void openDocument(final PdfPageBitmapRequest request) {
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
    }

    public void cancelGetPageBitmap() {
    }

    public void closeDocument() {
    }
}
