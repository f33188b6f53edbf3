/*
 * Groups one download job for each shared resource that an article's manifest lists. getItems
 * builds an item for each ArticleSharedResource, and the item needs work only while that shared
 * resource is not installed. Submitting the item builds a SharedResourceDownloadOperationList
 * through the injected factory and starts it. The article's manifest must be parsed before
 * getItems runs, and the factory must be injected before any item is submitted.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.FileListDownloadProgress;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationBucket;
import com.adobe.ayv.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket
{
    @Inject
    OperationFactory _operationFactory;

    private final Collection _collection;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourcesDownloadOperationBucket(Collection collection, Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
        // Items follow the iteration order of the manifest map's values.
        for(final ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values())
        {
            itemList.add(new OperationBucketItem()
            {
                @Override
                public boolean needsToPerformOperation()
                {
                    return !articleSharedResource.getSharedResource().isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
                {
                    // Each list gets the collection for its entitlement lookup and this bucket's
                    // progress listener.
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, articleSharedResource, _progressListener);
                    op.start();
                    return op;
                }
            });
        }

        // Copies the list into an array of the same size and order.
        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for(int i = 0; i < items.length; i++)
        {
            items[i] = itemList.get(i);
        }

        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        return null;
    }

    /**
     * No bookkeeping at the bucket level; each shared resource's own operations set and persist
     * their download flags.
     */
    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }

    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }
}
