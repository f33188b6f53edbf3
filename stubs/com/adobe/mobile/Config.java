/*
 * Stand-in for the analytics SDK's Config (the SDK is not served). It keeps the privacy status
 * and logs each call; nothing is sent anywhere.
 */
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class Config {
    private static final String TAG = "MobileStandIn";

    private static MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;

    private Config() {
    }

    public static synchronized void setContext(final Context context) {
        Log.d(TAG, "Config.setContext(" + context + ")");
    }

    public static synchronized MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(final MobilePrivacyStatus status) {
        _privacyStatus = status;
        Log.d(TAG, "Config.setPrivacyStatus(" + status + ")");
    }

    /**
     * In this stub, this only logs, whereas the SDK records lifecycle metrics such as launches and
     * sessions.
     */
    public static synchronized void collectLifecycleData(final Activity activity) {
        Log.d(TAG, "Config.collectLifecycleData(" + activity + ")");
    }

    public static synchronized void pauseCollectingLifecycleData() {
        Log.d(TAG, "Config.pauseCollectingLifecycleData()");
    }
}
