/*
 * Stand-in for the PDF engine's page view (the engine is not served). It parses no PDF: on the
 * document's worker thread it "opens" the document when the file exists and answers each page
 * request with a plain white page of the requested size.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.adobe.ayv.pdf.PdfPageBitmapRequest;
import com.adobe.ayv.pdf.TetraPdfDocument;

import java.io.File;

public class PageView {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = -1;

    private final TetraPdfDocument _document;
    private volatile boolean _cancelled = false;

    public PageView(final TetraPdfDocument document) {
        _document = document;
    }

    public void openDocument(final PdfPageBitmapRequest request) {
        _cancelled = false;
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (request.filePath != null && new File(request.filePath).isFile()) {
                    _document.onOpened();
                    renderPage(request);
                } else {
                    _document.onPageBitmapReady(STATUS_ERROR, request.pageNum, null, null);
                }
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
        _cancelled = false;
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                renderPage(request);
            }
        });
    }

    public void cancelGetPageBitmap() {
        _cancelled = true;
    }

    public void closeDocument() {
        _cancelled = true;
    }

    private void renderPage(final PdfPageBitmapRequest request) {
        if (_cancelled) {
            return;
        }
        final Rect src = request.srcRect;
        final int width = src != null ? Math.max(1, src.width()) : 1;
        final int height = src != null ? Math.max(1, src.height()) : 1;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        final Rect cropBox = request.declaredSize != null
                ? new Rect(0, 0, request.declaredSize.width, request.declaredSize.height) : new Rect(0, 0, width, height);
        _document.onPageBitmapReady(STATUS_OK, request.pageNum, bitmap, cropBox);
    }
}
