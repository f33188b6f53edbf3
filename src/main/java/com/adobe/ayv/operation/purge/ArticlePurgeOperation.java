/*
 * Deletes an article's downloaded files. doWork marks the article as purge-in-progress and
 * unparsed, then removes its tiles, its temp root and its final root, summing the deleted bytes.
 * On success it marks the article as not downloaded. The injected FileUtils must be set before
 * doWork runs. The article's state is persisted before deletion starts and again however deletion
 * ends.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class ArticlePurgeOperation extends AbstractPurgeOperation {
    @Inject
    FileUtils _fileUtils;

    private final Article _article;

    private long _bytesPurged = 0;

    public ArticlePurgeOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    Purgeable getPurgeable() {
        return _article;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());

        checkForInterruption();

        // The in-progress state is persisted before any file is deleted, so the stored article
        // does not claim to be downloaded while its files are removed.
        _article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
        _article.setParsed(_key, this, false);
        _article.persist();

        try {
            _article.purgeTiles(_key, this);

            File tempRoot = _article.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // This is an assignment, not an addition, because the temp root is the first
                // contribution to the total.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            checkForInterruption();

            File destRoot = _article.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
        } catch (Exception ex) {
            // A failed purge leaves the article marked as only partially downloaded
            _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
        } finally {
            // This runs on success and on failure, so whichever final download state was set gets
            // saved.
            _article.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());

        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

}
