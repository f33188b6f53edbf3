/*
 * Describes one rich-media overlay under the dps.rich. prefix: its id, a type chosen by its class,
 * and a source URL for video. Separate instances hold only an engagement type.
 */
package com.adobe.ayv.analytics.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.articlemodel.WebviewOverlay;
import com.adobe.ayv.articlemodel.parser.OverlayType;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {
    private static int COMPLETE_SIZE = 6;


    /**
     * One shared instance per engagement type, each holding only the engagement key. Calling
     * setMetrics on either would wipe that key for every holder.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

    public OverlayMetrics(@NonNull EngagementType initiationType) {
        // The enum is stored as an object, since setData only checks Strings for blankness.
        setData("engagement", initiationType);
    }

    public OverlayMetrics(@NonNull Overlay overlay) {
        setMetrics(overlay);
    }

    public void setMetrics(@Nullable Overlay overlay) {
        // This also removes any engagement value set by the other constructor.
        clearMetrics();

        if (overlay != null) {
            // The id is stored before the type check, so an unrecognized overlay subclass still
            // records its id with no type.
            setData("id", overlay.id);
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                // Only video overlays get a url; a null source leaves the key absent.
                setData("url", ((VideoOverlay) overlay).source);

            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);

            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);

            } else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @NonNull
    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    @Override
    public String getPageName() {
        // The id is used as the page name instead of name; a non-String id gives null.
        Object obj = getData("id");
        return (obj instanceof String ? (String) obj : null);
    }

    public enum EngagementType {
        USER_INITIATED("userInitiated"),
        AUTO_PLAY("autoPlay");

        private final String _value;

        EngagementType(String value) {
            _value = value;
        }

        @NonNull
        @Override
        public String toString() {
            return _value;
        }
    }
}
