/*
 * Builds the ordered steps that take one article from nothing to a downloaded, parsed state: fetch
 * the manifest XML, parse it, optionally pre-download the article and overlay assets, then
 * download and parse the article itself. getItems returns these steps as OperationListItem
 * objects. Each item pairs a check on the article's current download state with a method that
 * creates the matching operation through the OperationFactory and starts it before returning it.
 * All steps read the same Article instance, so a later step's check sees what earlier steps
 * recorded on it. The EnableTileDownloadUi preference decides whether the pre-download step exists
 * and whether uninstalled tiles force the final step.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationList;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.PreferencesService;

import java.io.IOException;

/**
 * Encapsulates all the asynchronous operations required to download an articles
 * manifest XML from the server and parse it in to the database.
 */
public class ArticleDownloadAndParseOperationList extends OperationList {

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    private final PreferencesService _preferencesService;
    private final OperationFactory _operationFactory;

    private final String _articleId;
    private final boolean _enableTileDownloadUi;

    public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement,
                                                FileListDownloadOperation.DownloadTaskProgressListener progressListener, PreferencesService preferencesService, OperationFactory operationFactory) {
        _collectionElement = collectionElement;
        _article = article;
        _articleId = article.getId();
        _progressListener = progressListener;
        _preferencesService = preferencesService;
        _operationFactory = operationFactory;

        // Read once at construction, so changing the preference later does not affect an existing
        // list; an unset preference counts as false.
        _enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);

    }

    @Override
    protected OperationList.OperationListItem[] getItems() {

        OperationList.OperationListItem manifestDownload = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A pending upgrade forces a fresh manifest download even when MANIFEST_XML is
                // already marked downloaded.
                return _article.isUpgradePending() || !_article.isDownloaded(Article.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                Operation<OperationProgress> op =
                        _operationFactory.createManifestXmlDownload(_article, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem manifestParse = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Precedence makes this upgradePending || (manifest == null && !legacy). A pending
                // upgrade always reparses; otherwise a missing manifest is parsed only for
                // non-legacy folio formats. For example, no upgrade, a null manifest and legacy
                // format give false, so the step is skipped.
                return _article.isUpgradePending() || _article.getManifest() == null && !_article.isLegacyFolioFormat();
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation<OperationProgress> op = _operationFactory.createManifestXmlParse(_article);
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem articleDownloadAndParse = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // True when the pre-downloaded assets are not marked downloaded or the article is
                // not yet parsed.
                boolean result = !_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS) ||
                        !_article.isParsed();
                // Without the tile download UI, every tile must be installed as part of this step
                if (!result && !_enableTileDownloadUi) {
                    // An empty tile list leaves result false.
                    for (Tile tile : _article.getTiles()) {
                        if (!tile.isInstalled()) {
                            result = true;
                            break;
                        }
                    }
                }
                return result;
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws IOException, Operation.DoubleStartException {
                // The constructor's progress listener goes only to this step and the pre-download
                // step; the manifest steps get none.
                Operation<OperationProgress> op =
                        _operationFactory.createArticleDownloadAndParse(_article, _progressListener);
                op.start();
                return op;
            }
        };

        OperationList.OperationListItem[] steps;

        // Order matters here: the pre-download step's check reads the parsed manifest, so it must
        // come after manifestParse.
        if (!_enableTileDownloadUi) {
            steps = new OperationList.OperationListItem[]{manifestDownload, manifestParse, articleDownloadAndParse};
        } else {
            OperationList.OperationListItem articleAndOverlaysDownload = new OperationList.OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    ArticleManifestDescriptor manifestDescriptor = _article.getManifest();
                    // A null manifest or an HTML index type manifest skips this step, so it never
                    // runs for HTML articles. It also stops being needed once
                    // ARTICLE_AND_OVERLAYS_XML is marked downloaded.
                    return (!_article.isDownloaded(Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML) &&
                            manifestDescriptor != null && !manifestDescriptor.isHtmlIndexType());
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                    Operation<OperationProgress> op =
                            _operationFactory.createArticlePreDownload(_article, _progressListener);
                    op.start();
                    return op;
                }
            };

            steps = new OperationList.OperationListItem[]{manifestDownload, manifestParse,
                    articleAndOverlaysDownload, articleDownloadAndParse};
        }
        return steps;
    }

    @Override
    public boolean cancel() {
        // Cancel, pause and resume only log with the id captured at construction, then return
        // whatever OperationList's own handling returns.
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse OperationList for article: %s", _articleId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse OperationList for article: %s", _articleId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse OperationList for article: %s", _articleId);
        return super.resume();
    }

    @Override
    public String getThreadDescription() {
        // The article id doubles as the thread description, matching the id used in the log lines.
        return _article.getId();
    }

}
