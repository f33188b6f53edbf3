/*
 * Builds the ordered steps that fetch an article's manifest JSON, parse it, download any shared
 * resources not yet installed and then record the shared resources on the article. Each
 * OperationListItem pairs a check on the article's current state with a method that builds the
 * matching operation through _operationFactory and starts it before returning it.
 * _operationFactory is filled by field injection rather than by the constructor. Members injection
 * must therefore happen before any step is submitted, or the submit methods throw
 * NullPointerException.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationList;
import com.adobe.ayv.operation.OperationProgress;

import javax.inject.Inject;

public class ArticleSharedResourcesDownloadOperationList extends OperationList {

    final private CollectionElement _collectionElement;
    final private Article _article;
    /**
     * Package-private, which lets the injection binding in this package assign it directly.
     */
    @Inject
    OperationFactory _operationFactory;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;


    public ArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement,
                                                       FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collectionElement = collectionElement;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem manifestJsonDownload =
                new OperationList.OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // A pending upgrade forces a new manifest JSON download even when
                        // SHARED_RESOURCE_OBJECTS is already marked downloaded.
                        return _article.isUpgradePending() || !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        Operation<OperationProgress> op = _operationFactory.createManifestJsonDownloadOperation(_article, _collectionElement.getCollection());
                        op.start();
                        return op;
                    }
                };
        OperationListItem manifestJsonParse =
                new OperationList.OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Reparses when nothing is parsed yet or when the counts disagree. For
                        // example, a manifest listing 3 shared resources against 2 recorded on the
                        // article triggers a parse.
                        return _article.getManifestJson() == null ||
                                _article.getManifestJson().sharedResources.size() != _article.getArticleSharedResources().size();
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation()
                            throws Operation.DoubleStartException {
                        Operation<OperationProgress> op = _operationFactory.createManifestJsonParseOperation(_article);
                        op.start();
                        return op;
                    }
                };
        OperationListItem sharedResourceDownloads =
                new OperationList.OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        boolean result = false;
                        // Dereferences the manifest JSON without a null check, so this check
                        // relies on the parse step having produced one. An empty
                        // articleSharedResources map leaves result false and skips the downloads.
                        for (ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values()) {
                            if (!articleSharedResource.getSharedResource().isInstalled()) {
                                result = true;
                                break;
                            }
                        }
                        return result;
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation()
                            throws Operation.DoubleStartException {
                        Operation<OperationProgress> op =
                                _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _article, _progressListener);
                        op.start();
                        return op;
                    }
                };

        OperationListItem setArticleSharedResources =
                new OperationListItem() {
                    @Override
                    public boolean needsToPerformOperation() {
                        // Checks the same SHARED_RESOURCE_OBJECTS part as the download step but
                        // ignores a pending upgrade.
                        return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
                    }

                    @Override
                    public Operation<OperationProgress> submitOperation() throws Exception {
                        Operation op = _operationFactory.createSetArticleSharedResourcesOperation(_article);
                        op.start();
                        return op;
                    }
                };

        return new OperationList.OperationListItem[]{manifestJsonDownload, manifestJsonParse, sharedResourceDownloads, setArticleSharedResources};
    }

    @Override
    public String getThreadDescription() {
        // The article id serves as the thread description.
        return _article.getId();
    }
}
