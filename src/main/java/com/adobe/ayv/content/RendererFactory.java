/*
 * Chooses and builds the renderer for an article asset: PDF assets get a PdfAssetRenderer and
 * raster assets a RasterAssetRenderer, each tied to its own prioritized scheduler. Both schedulers
 * share the one background executor passed to the constructor. The PDF manager, bitmap factory,
 * thread utilities and file utilities arrive as injected fields after construction, so they are
 * not yet set inside the constructor. releaseResources cancels pending work on both schedulers and
 * then queues a release of the PDF library.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.PdfAsset;
import com.adobe.ayv.articlemodel.RasterAsset;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.pdf.PdfLibrary;
import com.adobe.ayv.pdf.PdfManager;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.PrioritizedTaskScheduler;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {
    @Inject FileUtils _fileUtils;
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;
    private final BackgroundExecutor _executor;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        // Both schedulers use the same executor and the same second argument; keeping PDF and
        // raster tasks in separate schedulers means each cancelAll affects only its own kind.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    /**
     * PDF assets get scalable set to false here plus their declared size, while raster renderers
     * get no declared size. A null asset fails both instanceof checks and throws
     * NullPointerException from getClass in the else branch.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer;

        if (asset instanceof PdfAsset) {
            renderer = new PdfAssetRenderer(article, (PdfAsset)asset, _pdfScheduler, _pdfManager, false, _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        } else {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * Unlike rendererForAsset, the caller chooses both the scalable flag and the overlay flag.
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset asset, boolean overlay, boolean scalable) {
        PdfAssetRenderer renderer = new PdfAssetRenderer(article, asset, _pdfScheduler, _pdfManager, scalable, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        renderer.setOverlay(overlay);

        return renderer;
    }

    public void releaseResources() {
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();
        // The release task is queued after both cancelAll calls, so it is not among the tasks
        // those calls cancel.
        ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        // The task is scheduled with a null priority.
        _pdfScheduler.schedule(task, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Because this runs inside a ListenableFutureTask, any exception thrown here is
                // stored in the future rather than escaping to the thread that runs it.
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
