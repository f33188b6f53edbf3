/*
 * Downloads the assets of one article tile, covering its content and every overlay it holds, and
 * walks nested overlays so each referenced asset is found. Setting an owner starts a preparation
 * pass on the background executor, which queues the downloads without starting them. doWork waits
 * on a one-shot latch until the first pass ends. If that pass threw, doWork fails; otherwise it
 * defers to the base class doWork, and startDownloads moves the prepared tasks to the pending set
 * and starts them. A tile with nothing to download completes during preparation. On success the
 * tile is marked installed under the operation key and persisted.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.HyperlinkOverlay;
import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.ImagePanOverlay;
import com.adobe.ayv.articlemodel.ImageSequenceOverlay;
import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.ScrollableFrameOverlay;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class TileDownloadOperation extends AbstractArticleDownloadOperation
{
    private final Tile _tile;
    /**
     * The count is one, so only the first preparation pass opens this latch. Later passes, started
     * by another setOwner call, count down a latch that is already at zero, and doWork does not
     * wait for them.
     */
    private final CountDownLatch _prepareDownloadsLatch = new CountDownLatch(1);
    /**
     * True when the most recent preparation pass threw. Set before the latch is counted down.
     */
    private volatile boolean _prepareDownloadsFailed = false;

    /**
     * Any IOException from the base constructor propagates, so no operation is created.
     */
    public TileDownloadOperation(Article article, Tile tile, FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService)
            throws IOException
    {
        super(article, downloadTaskProgressListener, downloadManager, threadUtils, executor, settingsService);

        _tile = tile;
    }

    @Override
    public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval)
    {
        super.setOwner(owner, waitForPreviousOwnerRemoval);
        // Each owner change starts a fresh preparation pass, so a tile can be prepared more than
        // once.
        prepareDownloads();
    }

    @Override
    protected void prepareDownloads()
    {
        // The FutureTask has a null result and only lets the executor run the work. Failures are
        // caught inside run, logged and reported rather than rethrown. doWork learns of them only
        // through _prepareDownloadsFailed.
        FutureTask<Void> prepareDownloadsTask = new FutureTask<Void>(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    doPrepareDownloads();
                }
                catch (Exception e)
                {
                    DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "TileDownload.prepareDownloads failed");
                    _loggingService.createLogBuilder()
                            .setEntityId(_article.getId())
                            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                            .setMessage("TileDownload.prepareDownloads failed")
                            .send();
                }
            }
        }, null);
        _executor.execute(prepareDownloadsTask);
    }

    private void doPrepareDownloads() throws IOException
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Preparing article tile download for tile:%d, article:%s", _tile.getIndex(), _article.getId());

        boolean prepared = false;
        try
        {
            // Queuing happens while holding this operation's monitor, so code that synchronizes on
            // the operation sees either none of this pass's downloads or all of them.
            synchronized (this)
            {
                //Prepare downloads for tile content
                prepareAndStartDownload(_tile.getTileData().content, false);

                //Prepare downloads for tile overlays
                for (Overlay overlay : _tile.getTileData().overlays)
                {
                    // Passing false leaves each task unstarted; startDownloads launches the
                    // prepared tasks later.
                    prepareAndStartDownload(overlay, false);
                }

                // Reached only if every call above returned normally. An exception skips this
                // line, and the finally block records the pass as failed.
                prepared = true;
            }
        }
        finally
        {
            //All done with prepareDownloads
            if (prepared && _preparedDownloads.isEmpty())
            {
                //No downloads to be done => operation successful
                onOperationSuccess();
                setState(OperationState.COMPLETED);
            }
            // Written before countDown, so the thread released from await in doWork reads this
            // pass's result. The latch's happens-before edge and the volatile field both make the
            // write visible.
            _prepareDownloadsFailed = !prepared;
            // Runs on success and on failure alike, so doWork is not left blocked by a pass that
            // threw.
            _prepareDownloadsLatch.countDown();
        }
    }

    @Override
    public void doWork() throws Throwable
    {

        // An interrupt ends the wait early. The flag is then false unless a failed pass has
        // already finished, so execution falls through to super.doWork.
        try
        {
            //Make sure we are done with initial prepareDownload
            _prepareDownloadsLatch.await();
        }
        catch (InterruptedException e)
        {
            //Do nothing, getting killed
        }

        if (_prepareDownloadsFailed)
        {
            // Turns the preparation failure, which was swallowed and logged, into a thrown error,
            // so the operation fails instead of going on with a partial download set.
            throw new IOException("TileDownload.prepareDownloads failed");
        }

        super.doWork();
    }

    @Override
    protected void startDownloads() throws MalformedURLException
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article tile download for tile:%d, article:%s", _tile.getIndex(), _article.getId());

        //Add the prepared downloads to the pending ones
        for (Map.Entry<File, DpsDownloadTask> entry : _preparedDownloads.entrySet())
        {
            File file = entry.getKey();
            DpsDownloadTask task = entry.getValue();

            // Each task enters _pendingDownloads, keyed by its target file, before it is started.
            _pendingDownloads.put(file, task);

            //Kick off the download task
            task.start();
        }
        // Clearing afterwards keeps a later call from starting the same tasks a second time.
        _preparedDownloads.clear();
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article tile download for tile:%d, article:%s", _tile.getIndex(), _article.getId());
        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article tile download for tile:%d, article:%s", _tile.getIndex(), _article.getId());
        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article tile download for tile:%d, article:%s", _tile.getIndex(), _article.getId());
        return super.resume();
    }

    @Override
    protected void onOperationSuccess()
    {
        // Records the tile as installed under this operation's key. A persist failure below is
        // logged and reported but not rethrown, so the in-memory flag stays set even if the
        // database write fails.
        _tile.setInstalled(_key, true);
        try
        {
            _tile.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Tile changes");
            _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage("Failed to persist Tile changes")
                    .send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article tile download for tile:%d, article:%s", _tile.getIndex(), _article.getId());
    }

    @Override
    protected void onOperationFailure()
    {
        // For example, tile 3 of article abc gives "Failed article tile download for tile: 3 ,
        // article: abc".
        String errorMessage = "Failed article tile download for tile: " + _tile.getIndex() + " , article: " + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }

    /**
     * Dispatches on the overlay's concrete type and queues each asset it references. It recurses
     * into multi-state and scrollable-frame children, so nested overlays at any depth are covered.
     * Video sources, audio sources and hyperlink state assets use the overload that also takes an
     * MD5 from getMD5. A null overlay, or a type not listed here, matches no branch and adds
     * nothing.
     */
    protected void prepareAndStartDownload(Overlay overlay, boolean start) throws IOException
    {
        if (overlay instanceof ImageOverlay)
        {
            prepareAndStartDownload(((ImageOverlay)overlay).thumbnail, start);
            prepareAndStartDownload(((ImageOverlay)overlay).asset, start);
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            prepareAndStartDownload(((HyperlinkOverlay)overlay).downStateAssetSource, getMD5(((HyperlinkOverlay)overlay).downStateAssetSource),start);
            prepareAndStartDownload(((HyperlinkOverlay)overlay).upStateAssetSource, getMD5(((HyperlinkOverlay)overlay).upStateAssetSource),start);
        }
        else if (overlay instanceof MultiStateOverlay)
        {
            // The children of every state are queued, whichever state is shown.
            for (MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values())
            {
                for (Overlay msoChild : state.children)
                {
                    prepareAndStartDownload(msoChild, start);
                }
            }
        }
        else if (overlay instanceof ButtonOverlay)
        {
            prepareAndStartDownload(((ButtonOverlay)overlay).downAsset, start);
            prepareAndStartDownload(((ButtonOverlay)overlay).normalAsset, start);
            prepareAndStartDownload(((ButtonOverlay)overlay).selectedAsset, start);
        }
        else if (overlay instanceof ScrollableFrameOverlay)
        {
            for (Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children)
            {
                prepareAndStartDownload(scrollChild, start);
            }
        }
        else if (overlay instanceof VideoOverlay)
        {
            prepareAndStartDownload(((VideoOverlay)overlay).source, getMD5(((VideoOverlay)overlay).source),start);
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
            prepareAndStartDownload(((ImageSequenceOverlay)overlay).assets, start);
        }
        else if (overlay instanceof ImagePanOverlay)
        {
            prepareAndStartDownload(((ImagePanOverlay)overlay).asset, start);
        }
        else if (overlay instanceof AudioOverlay)
        {
            AudioOverlay audioOverlay = (AudioOverlay) overlay;
            prepareAndStartDownload(audioOverlay.source, getMD5(audioOverlay.source), start);
            // Pause and play assets use the overload without an MD5, like the image assets.
            prepareAndStartDownload(audioOverlay.pauseAssets, start);
            prepareAndStartDownload(audioOverlay.playAssets, start);
        }
    }

    @Override
    public String getThreadDescription()
    {
        // For example, article abc with tile 3 gives "abc - tile#3".
        return _article.getId() + " - tile#" + _tile.getIndex();
    }
}
