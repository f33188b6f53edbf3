/*
 * Downloads an article's manifest resources and, while they are still arriving, parses its article
 * and overlays xml into an ArticleDescriptor. startDownloads starts the xml tasks ahead of
 * everything else and calls the parse trigger once. onDownloadTaskSuccess calls the trigger again
 * as each xml task completes. The trigger submits at most one background parse and creates a
 * CountDownLatch for it. doWork runs the base download work, waits on that latch, and then either
 * fails the operation with the stored parse exception or applies the descriptor to the Article.
 * The latch, the exception and the descriptor are volatile fields shared between the parse
 * runnable and doWork.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.HyperlinkOverlay;
import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.ImagePanOverlay;
import com.adobe.ayv.articlemodel.ImageSequenceOverlay;
import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.ScrollableFrameOverlay;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.articlemodel.parser.ArticleReaderException;
import com.adobe.ayv.articlemodel.parser.ArticleXmlReader;
import com.adobe.ayv.articlemodel.parser.FolioXmlReader;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/*
 * Downloads a full article and parses its article and overlays xml.
 *
 * Unless the assets were pre-downloaded, the overlays xml and article xml are queued first,
 * followed by the remaining manifest resources in priority order. Once both xml downloads
 * have succeeded, the xml is parsed on a background executor while the other resources
 * continue downloading. doWork waits for the parse to finish and updates the article model
 * with the result.
 */

public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation {

	private final StreamFactory _streamFactory;

	/**
	 * This field is filled by member injection rather than by the constructor, so injection must
	 * finish before startDownloads can trigger a parse.
	 */
	@Inject
    BackgroundExecutor _executor;

	@Inject
    OperationFactory _operationFactory;

    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;
    private final FileUtils _fileUtils;

    /**
     * Computed once at construction. When true, startDownloads does not separate out or track the
     * xml resources, so both task fields stay null.
     */
    private final boolean _isJupiterHtmlArticle;
    /**
     * Starts as a copy of the manifest resources during a jupiter-format parse. Every source
     * referenced by a parsed tile or overlay is then removed, and what remains becomes
     * manifest.sharedResources. Removal only has an effect when an asset source string equals a
     * manifest key.
     */
    private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();
    private final String _articleId;

    /**
     * A null task means no download of that xml was started here, and the parse gate treats it as
     * already satisfied.
     */
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;

    /**
     * Stays null until a parse is scheduled, and once set it is never replaced. It is written
     * under the object lock but read in doWork without it, which is why it is volatile.
     */
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    /**
     * Remains null when the runnable parsed nothing, either because of an html index manifest or
     * because the article was already parsed.
     */
    private volatile ArticleDescriptor _parsedDescriptor = null;

    public ArticleDownloadAndParseOperation(
            Article article,
            FileListDownloadOperation.DownloadTaskProgressListener fileListDownloadProgressListener,
            DpsDownloadManager downloadManager,
            ThreadUtils threadUtils,
            SettingsService settingsService,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ArticleXmlReader articleXmlReader,
            FolioXmlReader folioXmlReader,
            ArticleViewUtils articleViewUtils)
            throws IOException {
        super(
                article,
                fileListDownloadProgressListener,
                downloadManager,
                threadUtils,
                null,
                settingsService);

        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        // Both values are read from _article, which is set by the base constructor, so these lines
        // must come after super.
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_article);
        _articleId = _article.getId();
    }

    @Override
    protected void startDownloads()
            throws IOException {
    	
    	DpsLog.d(
                DpsLogCategory.ARTICLE_DOWNLOAD,
                "Initializing full article download and parse for article: %s",
                _articleId);

        // When the pre-downloaded assets are present, no download tasks are started. Both task
        // fields stay null, so the parse can be scheduled at once.
        if (_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
            parseArticleAndOverlaysXmlIfNecessary();
        } else {
            ArticleManifestDescriptor manifest = _article.getManifest();
            Collection<Resource> resources = manifest.resources.values();

            // If resources is null, neither downloads nor a parse start, the latch stays null, and
            // doWork skips the wait.
            if (resources != null) {
                // The queue orders resources by Resource's natural ordering. The xml resources are
                // removed from it below so the loop does not download them a second time.
                PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(
                        resources);

                if (!_isJupiterHtmlArticle) {
                    Resource overlaysXmlResource = manifest.resources
                            .get(manifest.overlaysHRef);

                    if (overlaysXmlResource != null) {
                        prioritizedResources.remove(overlaysXmlResource);

                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
                    }

                    Resource articleXmlResource = manifest.resources
                            .get(manifest.indexHRef);

                    if (articleXmlResource != null) {
                        prioritizedResources.remove(articleXmlResource);

                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
                    }
                }

                // This check runs after both xml tasks have started. If neither task exists,
                // because of a jupiter html article or missing hrefs, or if both have already
                // succeeded, the parse begins now. Otherwise onDownloadTaskSuccess starts it
                // later.
                parseArticleAndOverlaysXmlIfNecessary();

                Resource resource = prioritizedResources.poll();

                while (resource != null) {
                    prepareAndStartDownload(resource, true);

                    resource = prioritizedResources.poll();
                }
            }
        }
    }

    @Override
    public void doWork()
            throws Throwable {
        DpsLog.d(
                DpsLogCategory.ARTICLE_DOWNLOAD,
                "Beginning article download and parse for article: %s",
                _articleId);

        super.doWork();

        // The parse result is only applied when the base work left the operation ACTIVE or
        // COMPLETED. In any other state the latch is not awaited.
        switch (getState()) {
            case ACTIVE:
            case COMPLETED:
                // A null latch means no parse was ever scheduled, for example because an xml
                // download did not succeed, and the article model is left unchanged.
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // The runnable counts down in a finally block, so this wait also ends when the
                    // parse throws.
                    _articleAndOverlaysXmlParseLatch.await();

                    if (_articleAndOverlaysXmlParseException != null) {
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                    } else if (!_article.isParsed()) {
                        // With no descriptor, the article is only marked as parsed. Otherwise its
                        // model is replaced with the parsed content.
                        if (_parsedDescriptor == null) {
                            _article.setParsed(_key, this, true);
                        } else {
                            _article.updateWith(_key, this, _parsedDescriptor, false);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean cancel() {
        DpsLog.d(
                DpsLogCategory.ARTICLE_DOWNLOAD,
                "Cancelling article download and parse Operation for article: %s",
                _articleId);

        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(
                DpsLogCategory.ARTICLE_DOWNLOAD,
                "Pausing article download and parse Operation for article: %s",
                _articleId);

        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(
                DpsLogCategory.ARTICLE_DOWNLOAD,
                "Resuming article download and parse Operation for article: %s",
                _articleId);

        return super.resume();
    }

    @Override
    protected void onOperationSuccess()
            throws Throwable {
        List<Tile> tiles = _article.getTiles();

        // Install all tiles that have been downloaded.
        for (Tile tile : tiles) {
            if (!tile.isInstalled()) {
                TileSetDownloadedOperation op = _operationFactory.createTileSetDownloadedOperation(_article, tile);
                // run is called directly, so each missing tile set is installed on this thread,
                // one after another, before the download flags below are written.
                op.run();
            }
        }

        // Marking the two download parts and persisting is skipped when the article already
        // reports both of them as downloaded.
        if (!_article.isDownloaded(
                Article.DownloadPart.PRE_DOWNLOADED_ASSETS,
                Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
            _article.setDownloaded(
                    _key,
                    this,
                    Article.DownloadPart.PRE_DOWNLOADED_ASSETS,
                    Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);

            _article.persist();
        }

        DpsLog.d(
                DpsLogCategory.ARTICLE_DOWNLOAD,
                "Successful article download and parse for article:%s",
                _articleId);
    }

    @Override
    protected void onOperationFailure() {
        String errorMessage = "Failed article download and parse for article" + _articleId;

        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);

        // Reports an ArticleDownloadError event against the article id in addition to the local
        // warning.
        _loggingService.createLogBuilder()
                .setEntityId(_articleId)
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }

    @Override
    public String getThreadDescription() {
        return _articleId;
    }

    /**
     * This method can be called from startDownloads and from download success callbacks. The lock
     * together with the null-latch test ensures a single parse. Example: the overlays task
     * succeeds first while the article task is still running, so nothing happens. Later the
     * article task succeeds, both tasks now report SUCCEEDED, and the latch is created and the
     * runnable submitted.
     */
    private void parseArticleAndOverlaysXmlIfNecessary() {
        if (!_article.isParsed()) {
            synchronized (this) {
                if (_articleAndOverlaysXmlParseLatch == null &&
                        (_articleXmlDownloadTask == null ||
                                _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED) &&
                        (_overlaysXmlDownloadTask == null ||
                                _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)) {
                    // The latch is created before the runnable is submitted, so its countDown in
                    // the finally block always finds a latch, and doWork always sees one once a
                    // parse exists.
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);

                    _executor.execute(_articleAndOverlaysXmlParseRunnable);
                }
            }
        }
    }

    /**
     * The parse format is chosen here. Legacy folio articles read Folio.xml. Manifests with an
     * html index type need no parse and leave the descriptor null. Every other article is parsed
     * as the jupiter format, and a failure there is logged as an xml parse error and then rethrown
     * so that doWork fails the operation.
     */
    private void parseArticleAndOverlaysXml()
            throws Exception  {
        ArticleManifestDescriptor manifest = _article.getManifest();

        if (!_article.isParsed()) {
            if (_article.isLegacyFolioFormat()) {
                parseLegacyFolioFormat();
            } else if (manifest != null && manifest.isHtmlIndexType()) {
                // nothing to do in this case
            } else {
                try {
                    parseJupiterArticleFormat();
                } catch (Exception e) {
                    _loggingService.createLogBuilder()
                            .setEntityId(_articleId)
                            .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                            .setMessage("Error parsing Article or Overlay xml file")
                            .send();

                    throw e;
                }
            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
        // Only the two xml tasks can change the parse gate. Other resources finishing have no
        // effect here.
        if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask) {
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }

    /**
     * Paths are built as the article root plus the manifest href. The overlays xml is optional and
     * is passed to the reader as a null stream when overlaysHRef is null.
     */
    private void parseJupiterArticleFormat()
            throws Exception {
        File root = _article.getRoot();

        DpsLog.d(
                DpsLogCategory.ARTICLE_PROCESSING,
                "Beginning jupiter format article parse for article %s at path %s",
                _articleId,
                root);

        ArticleManifestDescriptor manifest = _article.getManifest();
        File articleXmlFile = _fileUtils.createFile(
                root.getAbsolutePath() +
                        File.separatorChar +
                        manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        File file = manifest.overlaysHRef == null ?
                null :
                _fileUtils.createFile(
                        root.getAbsolutePath() +
                                File.separatorChar +
                                manifest.overlaysHRef);
        InputStream isOverlayXml = null;

        if (file != null) {
            isOverlayXml = _streamFactory.createFileInputStream(file);
        }

        ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml(isArticleXml, isOverlayXml, root, false);

        _resources.putAll(manifest.resources);

        // Example: a manifest holds index.xml, overlays.xml, a.jpg and shared.css, and one tile's
        // content references a.jpg. After removal, sharedResources holds index.xml, overlays.xml
        // and shared.css.
        removeManifestAssetsFromResourceSet(articleDescriptor);

        manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);
        // isParsed is set before the descriptor is published, so doWork, which reads it only after
        // the latch, sees a complete descriptor.
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;

        DpsLog.d(
                DpsLogCategory.ARTICLE_PROCESSING,
                "Completed jupiter format article parse for article %s at path %s",
                _articleId,
                root);
    }

    private void parseLegacyFolioFormat()
            throws FileNotFoundException, ArticleReaderException {
        File root = _article.getRoot();

        DpsLog.d(
                DpsLogCategory.ARTICLE_PROCESSING,
                "Beginning legacy format article parse for article %s at path %s",
                _articleId,
                root);

        // Legacy articles always keep their xml in a fixed Folio.xml at the article root, and no
        // overlays file is read.
        String articleFilePath = root.getAbsolutePath() +
                File.separatorChar +
                "Folio.xml";
        File articleXmlFile = _fileUtils.createFile(articleFilePath);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        parsedArticleDesc.isParsed = true;
        _parsedDescriptor = parsedArticleDesc;

        DpsLog.d(
                DpsLogCategory.ARTICLE_PROCESSING,
                "Completed legacy format article parse for article %s at path %s",
                _articleId,
                root);
    }

    /*
     * Remove the sources of all parsed tiles and overlays from the resource set.
     */
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {
        // Null tile or overlay lists are skipped rather than treated as errors.
        if (parsedArticleDesc.tileDatas != null) {
            for (TileData tile : parsedArticleDesc.tileDatas) {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }

        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }
    }

    /*
     * Remove the sources of an overlay, its child overlays and its embedded assets from the
     * resource set.
     */
    private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
        // The first matching type wins. An overlay of a type not listed here keeps all of its
        // sources in the resource set.
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        } else if (overlay instanceof HyperlinkOverlay) {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        } else if (overlay instanceof MultiStateOverlay) {
            // The states map and each state's children are iterated without null checks, so both
            // must be present for a multi-state overlay.
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                for (Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            for (Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        } else if (overlay instanceof VideoOverlay) {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        } else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        } else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audioOverlay = (AudioOverlay) overlay;

            removeSourceFromResourceSet(audioOverlay.source);

            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    /**
     * A null list is ignored, but each asset in a list is dereferenced, so the list must not
     * contain null entries.
     */
    private void removeAssetListFromResourceSet(List<Asset> assets) {
        if (assets != null) {
            for (Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    private void removeSourceFromResourceSet(String source) {
        if (source != null) {
            // Removing a key that is not there does nothing, so a source shared by several
            // overlays, or one missing from the manifest, is harmless.
            _resources.remove(source);
        }
    }
    
	/**
	 * Runs on the background executor. Any Exception is stored for doWork rather than thrown, and
	 * the finally block always releases the waiting doWork.
	 */
	private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                parseArticleAndOverlaysXml();
            } catch (Exception e) {
                _articleAndOverlaysXmlParseException = e;
            } finally {
                _articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };
}
