/*
 * Starts downloads for each tile's browse thumbnail and for each shared resource listed in the
 * article's manifest, handing every item to the base class's prepareAndStartDownload. When the
 * base class reports success, the article's PRE_DOWNLOADED_ASSETS part is marked and the article
 * is saved to the database. On failure a warning is logged and an ArticleDownloadError event is
 * sent through the logging service. Cancel, pause and resume only add a debug log line before
 * deferring to the base class.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Operation which downloads an Article's Tile thumbnails
 * and Article specific {@link com.adobe.ayv.model.vo.Resource}s.
 *
 * See {@link AbstractArticleDownloadOperation} for implementation details.
 */
public class ArticlePreDownloadOperation extends AbstractArticleDownloadOperation {

    public ArticlePreDownloadOperation(Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                       DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService)
            throws IOException {

        super(article, progressListener, downloadManager, threadUtils, null, settingsService);
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article pre-download for article:%s", _article.getId());
        // An article with no tiles starts no thumbnail downloads here.
        List<Tile> tiles = _article.getTiles();
        for (Tile tile : tiles) {
            prepareAndStartDownload(tile.getTileData().browseThumbnail, true);
        }

        // Requires a parsed manifest: if getManifest() returns null this throws
        // NullPointerException, while a null sharedResources array just skips the loop.
        Resource[] resources = _article.getManifest().sharedResources;
        if (resources != null) {
            for (Resource resource : resources) {
                prepareAndStartDownload(resource, true);
            }
        }
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article pre-download for article:%s", _article.getId());
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article pre-download for article:%s", _article.getId());
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article pre-download for article:%s", _article.getId());
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // The part is marked in memory before persisting, so the flag stays set even if the save
        // below fails.
        _article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
        // Save download state
        try {
            _article.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
            _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage("Failed to persist Article changes")
                    .send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article pre-download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        // One message is built and shared by the local warning and the remote report.
        String errorMessage = "Failed article pre-download for article" + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }

}
