/*
 * Describes a collection under the dps.col. prefix: name, title, layout name and whether it is the
 * home collection. It also carries an open count that callers set separately, and can read the
 * name back.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 5;

    /**
     * Unlike the Article and Banner overloads, this clears before checking the element, so a null
     * element or non-Collection content leaves the map empty.
     */
    public void setMetrics(CollectionElement collectionElement) {
        clearMetrics();

        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
        if (contentElement instanceof Collection) {
            Collection collection = (Collection) contentElement;
            setData("name", collection.getName());
            setData("title", collection.getTitle());

            // A missing layout passes null to setData, which removes layoutName.
            if (collection.getLayout() != null) {
                setData("layoutName", collection.getLayout().getName());
            } else {
                setData("layoutName", null);
            }

            // An element with no parent collection is tagged HOME and any other is tagged STATIC.
            // The enum itself is stored, and its toString gives the lowercase label.
            if (collectionElement.getCollection() == null) {
                setData("type", CollectionType.HOME);
            } else {
                setData("type", CollectionType.STATIC);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    @Nullable
    public String getCollectionName() {
        try {
            // When no name is stored, get returns null and toString throws NullPointerException,
            // which is caught so that null is returned.
            return _metrics.get("dps.col.name").toString();
        } catch (NullPointerException ignored) {
            return null;
        }
    }

    /**
     * Bypasses setData and writes the key directly: a negative count removes it, and 0 or more is
     * stored as an Integer.
     */
    public void setCollectionOpenCount(@IntRange(from = 0, to = Integer.MAX_VALUE) int count) {
        if (count < 0) {
            _metrics.remove("dps.col.count");
        } else {
            _metrics.put("dps.col.count", count);
        }
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.col.";
    }

    /**
     * Each constant's toString returns its lowercase label, for example HOME gives home.
     */
    public enum CollectionType {
        STATIC("static"),
        DYNAMIC("dynamic"),
        MENU("menu"),
        HOME("home");

        private final String _value;

        CollectionType(String value) {
            _value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return _value;
        }
    }
}
