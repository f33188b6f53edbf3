/*
 * Collects app-wide values under the dps.app. prefix, filled once in the constructor from the
 * application context.
 */
package com.adobe.ayv.analytics.metrics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {
    @NonNull
    public static String APP_PREFIX = "dps.app.";
    private static int COMPLETE_SIZE = 9;

    public AppMetrics() {
        Context context = MainApplication.getAppContext();

        boolean isDevelopment = ConfigurationUtils.isDevelopmentBuild(context);
        // These are put straight into the map rather than through setData, so the blank check is
        // skipped; viewerType depends on whether the build is a development build.
        _metrics.put(APP_PREFIX + "viewerType", (isDevelopment ? "Development" : "Distribution"));
        _metrics.put(APP_PREFIX + "viewerVer", "2015.4.0".toString());
    }

    @NonNull
    @Override
    public String getPrefix() {
        return APP_PREFIX;
    }
}
