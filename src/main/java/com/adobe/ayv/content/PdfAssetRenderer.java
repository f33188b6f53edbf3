/*
 * Turns the asset and the renderer's current settings into a page request and opens the PDF
 * document lazily. The page is then drawn either synchronously or by waiting on a latch that the
 * sink callback releases. Two locks are used. _documentLock guards the document and the flags that
 * let release wait for a render in progress. The instance lock guards the viewport, zoom and
 * overlay settings and the fields handed over from the async callback. When release comes in
 * during a render from another thread, render itself frees the document as it finishes.
 */
package com.adobe.ayv.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.PdfAsset;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.ayv.image.RefCountedPdfBitmap;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.pdf.PdfDocument;
import com.adobe.ayv.pdf.PdfManager;
import com.adobe.ayv.pdf.PdfPageBitmapRequest;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.PdfUtils;
import com.adobe.ayv.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Renders one page of a PDF asset. The document is opened on the first render and released with
 * the renderer.
 * <p>
 * A plain renderer draws the whole page at its declared size (scaled down to fit the largest
 * bitmap). A scalable renderer draws only the viewport set on it, at its zoom.
 * <p>
 * With MuPDF the page is drawn synchronously; otherwise the page is asked for asynchronously and
 * this renderer, as the document's sink, waits for the bitmap and copies it.
 */
public class PdfAssetRenderer extends AbstractRenderer implements IPdfDocumentAdviseSink {
    /**
     * Longest wait for the async callback. After it the request is cancelled and renderAsync
     * returns whatever bitmap had arrived by then.
     */
    private static final long ASYNC_RENDER_TIMEOUT_MS = 30000;

    private final Article _article;
    private final PdfAsset _asset;
    private final PdfManager _pdfManager;
    private final boolean _scalable;
    private final BitmapFactory _bitmapFactory;
    private final FileUtils _fileUtils;

    private final Object _documentLock = new Object();
    private PdfDocument _document = null;
    /**
     * True while render uses the document outside _documentLock. During that time release only
     * sets _releasePending, so the document is not freed under a running render.
     */
    private boolean _rendering = false;
    private boolean _releasePending = false;

    private Rect _viewport = null;
    private float _zoom = 1.0f;
    private boolean _overlay = false;

    // Async (sink) path: the bitmap the current request is waiting for.
    private CountDownLatch _asyncLatch = null;
    /**
     * Page number a callback must carry to be accepted. Callbacks for any other page are ignored.
     */
    private int _asyncPageNum = -1;
    /**
     * Copy handed from the callback thread to the waiting render. It is cleared after every
     * render.
     */
    private RefCountedPdfBitmap _asyncBitmap = null;

    public PdfAssetRenderer(final Article article, final PdfAsset asset,
                            final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
                            final PdfManager pdfManager, final boolean scalable, final ThreadUtils threadUtils,
                            final BitmapFactory bitmapFactory, final FileUtils fileUtils) {
        super(scheduler);
        _article = article;
        _asset = asset;
        _pdfManager = pdfManager;
        _scalable = scalable;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
    }

    @Override
    public boolean isScalable() {
        return _scalable;
    }

    /**
     * An overlay's page is drawn without a white sheet under it.
     */
    public synchronized void setOverlay(final boolean overlay) {
        _overlay = overlay;
    }

    @Override
    public synchronized void setViewport(final Rect viewport, final float scalingFactor) {
        // Copied, so later changes to the caller's Rect cannot alter a request being built.
        _viewport = viewport != null ? new Rect(viewport) : null;
        _zoom = scalingFactor;
    }

    @Override
    public RefCountedBitmap render() {
        // The request is built from a snapshot of the settings taken under the instance lock. A
        // setViewport during this render therefore only affects the next one.
        final PdfPageBitmapRequest request = buildRequest();
        if (request == null) {
            return null;
        }

        final PdfDocument document;
        synchronized (_documentLock) {
            // Opening also withdraws a pending release, so a render that starts after a deferred
            // release reuses the document.
            document = openDocument(request.filePath);
            if (document == null) {
                return null;
            }
            // Set before the lock is left. From here on, release defers freeing the document to
            // the finally block below.
            _rendering = true;
        }

        try {
            if (PdfUtils.enableMuPDF) {
                return document.getPageBitmapSync(request);
            }
            return renderAsync(document, request);
        } finally {
            // Runs on every exit, including a failed or interrupted render, so a release that
            // arrived meanwhile is always carried out.
            synchronized (_documentLock) {
                _rendering = false;
                if (_releasePending) {
                    releaseDocument();
                }
            }
        }
    }

    /**
     * Cancels the pending render and releases the document, once any render in progress is over.
     */
    @Override
    public void release() {
        cancel();
        synchronized (_documentLock) {
            if (_rendering) {
                _releasePending = true;
            } else {
                releaseDocument();
            }
        }
    }

    /**
     * Called by the document when an asynchronous page bitmap is ready. The bitmap is copied,
     * since the engine keeps its own.
     */
    @Override
    public void onPageBitmapReady(final int status, final int pageNum, final Bitmap bitmap, final Rect cropBox) {
        final CountDownLatch latch;
        synchronized (this) {
            latch = _asyncLatch;
            // Callbacks with no render waiting, or for another page, are dropped and their bitmap
            // is not copied.
            if (latch == null || pageNum != _asyncPageNum) {
                return;
            }
            // The copy is stored under the instance lock, which renderAsync takes again after the
            // latch to collect it. A callback that arrives after renderAsync has cleared the latch
            // fails the check above.
            _asyncBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(bitmap);
        }
        // Counted down outside the lock, so the waiting render can take the lock right away.
        latch.countDown();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri + ", page:" + _asset.pageIndex + ", scalable:" + _scalable;
    }

    private RefCountedBitmap renderAsync(final PdfDocument document, final PdfPageBitmapRequest request) {
        // A fresh latch for every render. The callback counts down whichever latch is stored at
        // that moment.
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (this) {
            _asyncLatch = latch;
            _asyncPageNum = request.pageNum;
            _asyncBitmap = null;
        }
        // The sink is attached only for this one request, and the finally block always detaches
        // it.
        document.attachSink(this);
        try {
            document.getPageBitmapAsync(request);
            // On timeout the request is cancelled. The result is then null unless the callback
            // stored a bitmap before the lock below is taken.
            if (!latch.await(ASYNC_RENDER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                DpsLog.w(DpsLogCategory.PDF, "PdfAssetRenderer timed out: %s", this);
                document.cancelGetPageBitmap();
            }
        } catch (InterruptedException e) {
            // Cancelled while waiting.
            document.cancelGetPageBitmap();
        } finally {
            document.detachSink(this);
        }

        // Collects the bitmap and clears the handoff fields, so a callback arriving later finds no
        // latch and is dropped. The returned bitmap passes to the caller.
        synchronized (this) {
            final RefCountedBitmap result = _asyncBitmap;
            _asyncLatch = null;
            _asyncBitmap = null;
            return result;
        }
    }

    private synchronized PdfPageBitmapRequest buildRequest() {
        // The size from setContentDeclaredSize wins over the asset's own size. With neither, no
        // request is built and render returns null.
        final Dimension declared = (_declaredSize != null && !_declaredSize.isNull()) ? _declaredSize : _asset.size;
        if (declared == null || declared.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfAssetRenderer has no declared size: %s", this);
            return null;
        }

        final double zoom;
        final Rect srcRect;
        if (_scalable) {
            // A scalable renderer with no non-empty viewport or no positive zoom has nothing to
            // draw.
            if (_viewport == null || _viewport.isEmpty() || _zoom <= 0) {
                return null;
            }
            zoom = _zoom;
            // The viewport is unscaled, so it is multiplied by the zoom to get the source
            // rectangle in zoomed page pixels. Example: viewport (100,50)-(400,250) at zoom 2
            // gives (200,100)-(800,500).
            srcRect = new Rect((int) Math.round(_viewport.left * zoom), (int) Math.round(_viewport.top * zoom),
                    (int) Math.round(_viewport.right * zoom), (int) Math.round(_viewport.bottom * zoom));
            // Clipped to the zoomed page, and a viewport wholly off the page gives no request.
            // Example: a 500x300 page at zoom 2 is 1000x600, so (800,100)-(1200,500) is cut to
            // (800,100)-(1000,500).
            if (!srcRect.intersect(0, 0, (int) Math.round(declared.width * zoom), (int) Math.round(declared.height * zoom))) {
                return null;
            }
        } else {
            // The factor can only lower the zoom, never raise it above 1. Example: declared
            // 1000x800 with a factor of 0.5 gives a 500x400 source rectangle.
            zoom = Math.min(1.0, PdfUtils.calculateMaxAnchorScalingFactor(_asset));
            srcRect = new Rect(0, 0, (int) Math.round(declared.width * zoom), (int) Math.round(declared.height * zoom));
        }

        final PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = getFilePath();
        request.pageNum = _asset.pageIndex;
        request.zoomLevel = zoom;
        // The anchor zoom, window size and viewport rect repeat the zoom, declared size and source
        // rectangle. The viewport rect is a separate copy, so changing one Rect does not change
        // the other.
        request.anchorZoomLevel = zoom;
        request.declaredSize = declared;
        request.windowSize = declared;
        request.srcRect = srcRect;
        request.viewportRect = new Rect(srcRect);
        request.isOverlay = _overlay;
        return request;
    }

    private String getFilePath() {
        return PdfUtils.getSourceWithoutPageIndex(_fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath()));
    }

    /**
     * Called with the document lock held.
     */
    private PdfDocument openDocument(final String filePath) {
        if (_document == null) {
            // A document that fails to open leaves _document null, so the next render tries to
            // open it again.
            _document = _pdfManager.getPdfLibrary().newPdfDocument(filePath);
            if (_document == null) {
                DpsLog.e(DpsLogCategory.PDF, "PdfAssetRenderer could not open %s (article %s)", filePath, _article != null ? _article.getId() : null);
            }
        }
        // Any deferred release is withdrawn, because this render is about to use the document.
        _releasePending = false;
        return _document;
    }

    /**
     * Called with the document lock held.
     */
    private void releaseDocument() {
        // The flag is cleared first, so a later render's finally block does not release the
        // document a second time.
        _releasePending = false;
        // A second call finds no document and does nothing.
        if (_document != null) {
            _pdfManager.getPdfLibrary().releasePdfDocument(_document);
            _document = null;
        }
    }
}
