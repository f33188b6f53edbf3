/*
 * Records the name and title of a collection under the dps.nested. prefix, taken from a
 * CollectionElement whose content is a Collection.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 2;

    public void setMetrics(@Nullable CollectionElement collectionElement) {
        // Cleared before the type check, so any element without Collection content leaves no
        // values.
        clearMetrics();
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
        if (contentElement instanceof Collection) {
            Collection collection = (Collection) contentElement;
            setData("name", collection.getName());
            setData("title", collection.getTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.nested.";
    }
}
