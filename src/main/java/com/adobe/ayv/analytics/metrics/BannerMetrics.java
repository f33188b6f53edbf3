/*
 * Records a banner's name, title, tap action and web link under the dps.ban. prefix. A
 * CollectionElement is unwrapped, and its content is passed on only when it is a Banner.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 1;

    /**
     * A null element or non-Banner content only logs without clearing, so values from an earlier
     * call remain.
     */
    public void setMetrics(@Nullable CollectionElement collectionElement) {
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
        if (contentElement instanceof Banner) {
            setMetrics((Banner) contentElement);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(@Nullable Banner banner) {
        // Clearing first drops the previous banner's fields, including a webLinkUrl that the new
        // banner might lack.
        clearMetrics();

        if (banner != null) {
            setData("name", banner.getName());
            setData("title", banner.getTitle());
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
            // isVideo and autoplay are fixed to the text false for every banner; setData keeps
            // them because they are not blank.
            setData("isVideo", "false");
            setData("autoplay", "false");
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.ban.";
    }
}
