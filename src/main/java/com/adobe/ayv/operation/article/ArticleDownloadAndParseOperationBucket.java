/*
 * Groups two download steps for one article within a collection element and gives them to the
 * OperationBucket base class. One item downloads and parses the article whenever it is not
 * installed or not yet parsed. The other downloads the shared resource objects whenever that part
 * is not marked as downloaded. Each item's submitOperation builds an operation list through the
 * injected factory, starts it and returns it. No initial progress is supplied, and the success and
 * failure hooks do nothing. The thread description is the article id.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.FileListDownloadProgress;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationBucket;
import com.adobe.ayv.operation.OperationFactory;

import javax.inject.Inject;

public class ArticleDownloadAndParseOperationBucket extends OperationBucket {
    private final Article _article;
    private final CollectionElement _collectionElement;
	/**
	 * Set by member injection after construction. Both submitOperation implementations depend on
	 * it, so injection must come before any item is submitted.
	 */
	@Inject
	 OperationFactory _operationFactory;
	
    public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article) {
        _collectionElement = collectionElement;
        _article = article;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        OperationBucketItem articleDownloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Either condition is enough, so an article that is installed but not parsed is
                // still downloaded and parsed again.
                return !_article.isInstalled(false) || !_article.isParsed();
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation op = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, listener);
                // The operation is started before it is returned, so the caller receives it
                // already running.
                op.start();
                return op;
            }
        };

        OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem() {
            @Override
            public boolean needsToPerformOperation() {
                return !_article
                        .isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation op = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, listener);
                op.start();
                return op;
            }
        };

        OperationBucketItem[] items = {articleDownloadAndParse, sharedResourceDownloadAndParse};
        
        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returning null supplies no starting progress value for this bucket.
        return null;
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
