/*
 * Stand-in for the MuPDF engine core (the engine is not served). It parses no PDF: it counts the
 * page objects it finds in the file's bytes ("/Type /Page", at least 1) and draws each page as a
 * plain white sheet with a grey edge, in the patch of the page it is asked for.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final String _filePath;
    private final int _pageCount;
    private boolean _destroyed = false;

    public MuPDFCore(final Context context, final String filePath) throws Exception {
        final File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(filePath);
        }
        _filePath = filePath;
        _pageCount = countPageObjects(file);
    }

    public int countPages() {
        return _pageCount;
    }

    /**
     * Draws the patch (patchX, patchY, patchW x patchH) of page {@code page} shown at pageW x
     * pageH into the top left of bm. An overlay page is drawn without the white sheet.
     */
    public synchronized void drawPage(final Bitmap bm, final int page, final int pageW, final int pageH,
                                      final int patchX, final int patchY, final int patchW, final int patchH,
                                      final boolean isOverlay) {
        if (_destroyed) {
            throw new IllegalStateException("MuPDFCore destroyed: " + _filePath);
        }
        // In this stub, the page number and file content are ignored and every page is a blank
        // sheet, whereas MuPDF renders the page's content.
        bm.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
        final Canvas canvas = new Canvas(bm);
        canvas.translate(-patchX, -patchY);
        final Paint edge = new Paint();
        edge.setStyle(Paint.Style.STROKE);
        edge.setColor(Color.LTGRAY);
        edge.setStrokeWidth(2);
        canvas.drawRect(1, 1, pageW - 1, pageH - 1, edge);
    }

    public synchronized void onDestroy() {
        _destroyed = true;
    }

    private static int countPageObjects(final File file) throws IOException {
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        final Matcher matcher = PAGE_OBJECT.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        // In this stub, the count comes from a pattern search over raw bytes with a floor of 1,
        // whereas MuPDF reads the document's page tree.
        return Math.max(1, count);
    }
}
