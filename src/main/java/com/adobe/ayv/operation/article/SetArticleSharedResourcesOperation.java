package com.adobe.ayv.operation.article;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;

import java.util.ArrayList;

/**
 * Copies the article manifest's shared-resource join records onto the article and records
 * SHARED_RESOURCE_OBJECTS as downloaded. Later runs see that flag and do nothing.
 */
public class SetArticleSharedResourcesOperation extends Operation<OperationProgress>
{
    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article)
    {
        super(true);
        _isCancelable = true;
        _article = article;
    }

    @Override
    public void doWork() throws Throwable
    {
        //Make sure we only set the shared resources once per article
        if (!_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS))
        {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for article %s", _article.getId());

            //Persist the list of ArticleSharedResources that represent all of the AYVSharedResources
            _article.setArticleSharedResources(_key, new ArrayList<>(_article.getManifestJson().articleSharedResources.values()));

            //Set this operation as complete so it isn't executed again
            _article.setDownloaded(_key, this, Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            // Persist runs after both setters, so the saved row holds the list and the done flag
            // together.
            _article.persist();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for article %s", _article.getId());
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }
}
