/*
 * Records an article's name, title and author under the dps.article. prefix. A CollectionElement
 * is unwrapped, and its content is passed on only when it is an Article.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

public class ArticleMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 3;

    /**
     * Leaves the map empty until a setMetrics overload is called.
     */
    public ArticleMetrics() {
    }

    public ArticleMetrics(@NonNull Article article) {
        setMetrics(article);
    }

    /**
     * A null element or non-Article content only logs and never reaches clearMetrics, so values
     * from an earlier call stay in place.
     */
    public void setMetrics(@Nullable CollectionElement collectionElement) {
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
        if (contentElement instanceof Article) {
            setMetrics((Article) contentElement);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(@Nullable Article article) {
        // Clearing first means a null article leaves the map empty, and a getter returning null or
        // blank text leaves its key absent rather than stale.
        clearMetrics();

        if (article != null) {
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing Article");
        }
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.article.";
    }
}
