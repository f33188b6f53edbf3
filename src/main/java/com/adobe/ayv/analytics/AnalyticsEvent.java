/*
 * Plain message object carried from AnalyticsTracker to the handler thread. type selects the
 * handler branch, and only the fields that branch reads are filled: context for APP_LAUNCH,
 * activity for APP_RESUME, configValue for SET_PRIVACY, and name and data for ACTION, STATE and
 * MEDIA.
 */
package com.adobe.ayv.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class AnalyticsEvent {

    enum EventType {
        SETUP,
        ACTION,
        STATE,
        APP_LAUNCH,
        APP_RESUME,
        APP_PAUSE,
        MEDIA,
        SET_PRIVACY;
    }

    public EventType type;
    public String eventName;
    public Map<String,Object> eventData;
    public Context context;
    public boolean configValue;
    public Activity activity;

    public AnalyticsEvent (EventType type, String eventName, Map<String,Object> eventData) {
        this.type = type;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    /**
     * Leaves name, data, context and activity null and configValue false until the caller sets the
     * public field it needs.
     */
    public AnalyticsEvent (EventType type) {
        this.type = type;
    }

    public EventType getEventType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String,Object> getEventData() {
        return eventData;
    }

    public boolean getEventConfigValue() {
        return configValue;
    }

    public Context getContextForAnalytics() {
        return context;
    }

    public Activity getActivityForAnalytics() {
        return activity;
    }
}
