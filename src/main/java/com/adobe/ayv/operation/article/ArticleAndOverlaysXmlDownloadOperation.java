/*
 * Downloads an article's index XML and, when the manifest names one, its overlays XML, as one step
 * of an article download. startDownloads checks the manifest before any transfer is queued, then
 * queues each file with the MD5 found for its href. When the downloads end, the base class is
 * expected to call onOperationSuccess or onOperationFailure. Success marks the
 * ARTICLE_AND_OVERLAYS_XML part as downloaded and persists the article. Failure only logs the
 * error and sends an ArticleDownloadError event.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.operation.OperationProgress;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class ArticleAndOverlaysXmlDownloadOperation extends AbstractArticleDownloadOperation {

	protected ArticleAndOverlaysXmlDownloadOperation() throws IOException {
		super(null, null, null, null, null, null);
	}

	@Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        return null;
    }

	@Override
	protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article and overlays xml download for article:%s", _article.getId());

		// These checks run before anything is queued, so a missing manifest, a missing index href
		// or an HTML index type aborts with IllegalStateException and no download starts.
		ArticleManifestDescriptor manifest = _article.getManifest();
		if (manifest == null) {
			throw new IllegalStateException("Manifest was null for article " + _article.getId());
		}
		if (manifest.indexHRef == null) {
			throw new IllegalStateException("Article href was null in the manifest. " + _article.getId());
		}
		if (manifest.isHtmlIndexType()) {
			throw new IllegalStateException("This is an html article. Don't download article or overlay xmls. " + _article.getId());
		}

		// Each file is queued with the MD5 that getMD5 returns for its href.
		String articleXMLMD5 = getMD5(manifest.indexHRef);
		prepareAndStartDownload(manifest.indexHRef, articleXMLMD5, true);

		// The overlays XML is optional, so an article with no overlays href downloads one file
		// instead of two.
		if (manifest.overlaysHRef != null) {
			String overlayXMLMD5 = getMD5(manifest.overlaysHRef);
			prepareAndStartDownload(manifest.overlaysHRef, overlayXMLMD5, true);
		}
	}

	@Override
    protected void onOperationSuccess() {
        // The part is marked downloaded in memory before persisting, so it stays marked even when
        // the database write fails.
        _article.setDownloaded(_key, this, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
        try {
            _article.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist article and overlays xml");
            _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage("Failed to persist article and overlays xml")
                .send();
        }
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article and overlays xml download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        String errorMessage = "Failed article and overlays xml download for article: " + _article.getId();
        DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
            .setEntityId(_article.getId())
            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
            .setMessage(errorMessage)
            .send();
    }

	@Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
