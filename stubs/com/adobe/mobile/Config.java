/*
 * Stand-in for the analytics SDK's Config (the SDK is not served). It keeps the context, the
 * privacy status and whether lifecycle data is being collected, and logs each call; nothing is
 * sent anywhere.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Config {
    private static final String TAG = "MobileStandIn";

    private static Context _context = null;
    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    private static Activity _lifecycleActivity = null;

    private Config() {
    }

    public static synchronized void setContext(final Context context) {
        _context = context;
        Log.d(TAG, "Config.setContext(" + context + ")");
    }

    public static synchronized Context getContext() {
        return _context;
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(final MobilePrivacyStatus status) {
        _privacyStatus = status;
        Log.d(TAG, "Config.setPrivacyStatus(" + status + ")");
    }

    public static synchronized void collectLifecycleData(final Activity activity) {
        _lifecycleActivity = activity;
        Log.d(TAG, "Config.collectLifecycleData(" + activity + ")");
    }

    public static synchronized void pauseCollectingLifecycleData() {
        _lifecycleActivity = null;
        Log.d(TAG, "Config.pauseCollectingLifecycleData()");
    }

    /**
     * The activity whose lifecycle data is being collected, or null while paused.
     */
    public static synchronized Activity getLifecycleActivity() {
        return _lifecycleActivity;
    }
}
