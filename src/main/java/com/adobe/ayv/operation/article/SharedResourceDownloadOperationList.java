/*
 * Chains the three steps that make one shared resource usable for an article: fetching its
 * manifest.json, parsing it, and downloading the files it lists. Each step is an OperationListItem
 * whose check reads the shared resource's state, so finished steps are skipped. Its submit obtains
 * the step's operation from the shared resource and resumes it. The array order matches the data
 * dependencies: parsing reads the downloaded file, and the file download reads the parsed
 * manifest.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationList;
import com.adobe.ayv.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList
{
    /**
     * Collection and article are needed only for the json download, which uses them for
     * entitlement headers.
     */
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        _article = articleSharedResource.getArticle();
        _sharedResource = articleSharedResource.getSharedResource();
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem jsonDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Set by SharedResourceJsonDownloadOperation on success.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection,_article);
                op.resume();
                return op;
            }
        };

        OperationListItem jsonParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Checks the in-memory manifest rather than a download flag, so parsing reruns
                // whenever no manifest is set.
                return _sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem primaryDownload = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Set by SharedResourceDownloadOperation on success.
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        return new OperationListItem[]{ jsonDownload, jsonParse, primaryDownload };
    }
}
