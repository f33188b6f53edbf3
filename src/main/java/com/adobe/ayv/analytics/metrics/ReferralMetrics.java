/*
 * Describes the element a user came from under the dps.ref. prefix: collection or article type,
 * name, title and the gesture used. Clearing removes only these four keys.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

public class ReferralMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 4;

    /**
     * A null element only logs, after the four fields have been cleared.
     */
    public void setMetrics(@Nullable CollectionElement collectionElement, @NonNull GestureType gestureType) {
        clearMetrics();

        if (collectionElement != null) {
            ContentElement<?> contentElement = collectionElement.getContentElement();
            // Content that is neither a Collection nor an Article leaves type absent, but name,
            // title and gesture are still written.
            if (contentElement instanceof Collection) {
                setData("type", EntityType.COLLECTION);
            } else if (contentElement instanceof Article) {
                setData("type", EntityType.ARTICLE);
            }
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gestureType);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    @Override
    protected void clearMetrics() {
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.ref.";
    }

    /**
     * toString gives the lowercase label that is stored as the referral type.
     */
    public enum EntityType {
        COLLECTION("collection"),
        ARTICLE("article");

        private final String _value;

        EntityType(String value) {
            _value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return _value;
        }
    }

    /**
     * Each constant's toString is the label reported as the gesture, for example NAVTO gives
     * navto.
     */
    public enum GestureType {
        CLICK("click"),
        SWIPE("swipe"),
        UP("up"),
        BACK("back"),
        NAVTO("navto"),
        SCROLL("scroll");

        private final String _value;

        GestureType(String value) {
            _value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return _value;
        }
    }
}
