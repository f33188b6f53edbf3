/*
 * Records store details of an article under the dps.cont. prefix when the element's content is an
 * Article. Otherwise the map is cleared and left empty.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 5;

    public void setMetrics(CollectionElement entry) {
        clearMetrics();

        ContentElement<?> contentElement = (entry != null ? entry.getContentElement() : null);
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            // The product IDs are stored as their string form, not as the collection object.
            setData("productId", article.getProductIds().toString());
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // The value from hideFromBrowsePage is stored as returned; setData drops it only if it
            // is null or blank text.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing CollectionElement");
        }
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.cont.";
    }
}
