/*
 * Stand-in for the analytics SDK's Analytics (the SDK is not served). It keeps every state and
 * action it is given, in order, with the privacy status at that time, so a test can read them
 * back; it logs them and sends nothing.
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Analytics {
    private static final String TAG = "MobileStandIn";

    /**
     * One tracked state or action.
     */
    public static final class Hit {
        public final String name;
        public final Map<String, Object> data;
        public final MobilePrivacyStatus privacyStatus;

        Hit(final String name, final Map<String, Object> data) {
            this.name = name;
            this.privacyStatus = Config.getPrivacyStatus();
            this.data = data != null ? Collections.unmodifiableMap(new HashMap<String, Object>(data)) : Collections.<String, Object>emptyMap();
        }

        @Override
        public String toString() {
            return name + " " + data + " (" + privacyStatus + ")";
        }
    }

    private static final List<Hit> _states = new ArrayList<Hit>();
    private static final List<Hit> _actions = new ArrayList<Hit>();
    private static final String _trackingIdentifier = UUID.randomUUID().toString();

    private Analytics() {
    }

    /**
     * In this stub, trackState and trackAction only record and log the hit, whereas the SDK sends
     * it to the analytics server.
     */
    public static void trackState(final String state, final Map<String, Object> contextData) {
        final Hit hit = new Hit(state, contextData);
        synchronized (_states) {
            _states.add(hit);
        }
        Log.d(TAG, "Analytics.trackState " + hit);
    }

    public static void trackAction(final String action, final Map<String, Object> contextData) {
        final Hit hit = new Hit(action, contextData);
        synchronized (_actions) {
            _actions.add(hit);
        }
        Log.d(TAG, "Analytics.trackAction " + hit);
    }

    public static String getTrackingIdentifier() {
        return _trackingIdentifier;
    }

    public static List<Hit> getTrackedStates() {
        synchronized (_states) {
            return new ArrayList<Hit>(_states);
        }
    }

    public static List<Hit> getTrackedActions() {
        synchronized (_actions) {
            return new ArrayList<Hit>(_actions);
        }
    }
}
