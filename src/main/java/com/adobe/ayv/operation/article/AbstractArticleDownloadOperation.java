/*
 * Base for downloading an article's files, built on FileListDownloadOperation with the article's
 * temp root and root. Construction captures the manifest's resource map and a delivery URL for the
 * manifest href. shouldDownload and getMD5 read that map. The prepareAndStartDownload overloads
 * reduce resources and assets to a source path and checksum, then pass them with that URL to the
 * parent's download method. getOperationProgress sizes progress from the manifest lengths of
 * pending tasks.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.FileListDownloadProgress;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

abstract public class AbstractArticleDownloadOperation extends FileListDownloadOperation {
	protected final Article _article;
	@Inject
	LoggingService _loggingService;

	private final Map<String, Resource> _validResources;
	private final String _manifestDownloadUrl;

	public AbstractArticleDownloadOperation(Article article, DownloadTaskProgressListener progressListener,
			DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService,
			boolean isStateChanging) throws IOException {
		// This constructor forwards isStateChanging; the shorter one below always passes true.
		super(isStateChanging, article.getTempRoot(), article.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

		_article = article;

		final ArticleManifestDescriptor manifest = _article.getManifest();
		// Captured only once. An article with no manifest at this point leaves the map null, so
		// shouldDownload accepts every file and getMD5 returns null, even if a manifest appears
		// later.
		_validResources = manifest == null ? null : manifest.resources;

		_manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
	}

	public AbstractArticleDownloadOperation(Article article, DownloadTaskProgressListener progressListener,
			DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException {
		super(true, article.getTempRoot(), article.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

		_article = article;

		final ArticleManifestDescriptor manifest = _article.getManifest();
		_validResources = manifest == null ? null : manifest.resources;

		_manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
	}

	@Override
	protected Purgeable getPurgeable() {
		return _article;
	}

	/**
	 * For non-legacy articles, sums the manifest length of each pending task whose source is
	 * known. For example, pending files listed with lengths 100 and 250 give a maximum of 350.
	 * Legacy folio articles return null. This method rereads the current manifest rather than the
	 * captured map.
	 */
	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		if (!_article.isLegacyFolioFormat()) {
			int maxProgress = 0;
			HashMap<String, Resource> resources = _article.getManifest().resources;

			for (DpsDownloadTask task : pendingDownloads.values()) {
				String source = _taskToSourceMap.get(task);

				// Tasks with no recorded source are skipped silently; sources missing from the
				// manifest are skipped with a warning.
				if (source != null) {
					Resource resource = resources.get(source);
					if (resource != null) {
						maxProgress += resource.length;
					} else {
						DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD,
								"Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s",
								source);
					}
				}
			}
			return new FileListDownloadProgress(maxProgress);
		}

		return null;
	}

	@Override
	protected void prepareDownloads() throws Exception {
		// Allow child classes to override.
	}

	/**
	 * A null resource yields null; otherwise the resource's own href and md5 are used, with no
	 * lookup in the captured map.
	 */
	protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean overwriteExisitingFiles) throws IOException {
		return resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, overwriteExisitingFiles);
	}

	/**
	 * A null list is ignored; each asset goes through the single-asset overload, which skips null
	 * entries.
	 */
	protected final void prepareAndStartDownload(List<Asset> assets, boolean overwriteExistingFiles) throws IOException {
		if (assets != null) {
			for (Asset asset : assets) {
				prepareAndStartDownload(asset, overwriteExistingFiles);
			}
		}
	}

	/**
	 * The checksum comes from the map captured at construction, so an unlisted asset starts with a
	 * null md5; the started task is not returned.
	 */
	protected final void prepareAndStartDownload(Asset asset, boolean overwriteExisitingFiles) throws IOException {
		if (asset != null) {
			prepareAndStartDownload(asset.source, getMD5(asset.source), overwriteExisitingFiles);
		}
	}

	/**
	 * A null source returns null without starting anything; otherwise the source goes with the
	 * manifest delivery URL to the parent's four-argument method.
	 */
	protected final DpsDownloadTask prepareAndStartDownload(String source, String md5, boolean overwriteExisitingFiles) throws IOException {
		return source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, overwriteExisitingFiles);
	}

	/**
	 * Often article may only choose to download a subset of the files listed in the manifest. Use this method
	 * to check to see whether download should be started for this file
	 * @param filename File name as listed in the manifest relative to the article root
	 * @return True if there is no manifest or the file is listed in the manifest.
	 */
	@Override
	protected boolean shouldDownload(String filename) {
		return _validResources == null || _validResources.containsKey(filename);
	}

	/**
	 * Returns null both when no manifest was captured and when the file is not listed in it.
	 */
	protected String getMD5(String filename) {
		if (_validResources != null) {
			Resource resource = _validResources.get(filename);
			if (resource != null) {
				return resource.md5;
			}
		}
		return null;
	}

	/**
	 * The article id serves as the worker's thread description.
	 */
	@Override
	public String getThreadDescription() {
		return _article.getId();
	}

}
