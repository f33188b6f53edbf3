/*
 * Runs analytics library calls on one background thread. The constructor starts the thread and
 * binds a Handler to its looper, dispatchMessage queues a Message, and handleMessage unpacks the
 * AnalyticsEvent and switches on its type. Every message is handled on that one thread in queue
 * order, so the two flags are only touched there and need no locking. Action, state and media
 * calls are dropped until an APP_LAUNCH event has set the library context, while lifecycle and
 * privacy events are passed on at any time.
 */
package com.adobe.ayv.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.ayv.analytics.metrics.AppMetrics;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

public class AnalyticsEventHandler extends HandlerThread{

    private final Handler _handler;
    /**
     * Set by initAnalytics and never cleared; gates trackState, trackAction and trackMedia.
     */
    private boolean _isAnalyticsEnabled = false;
    /**
     * Records that an explicit SET_PRIVACY was handled, so a later APP_LAUNCH does not reset the
     * status to unknown.
     */
    private boolean _isPrivacyStatusUpdated = false;

    public AnalyticsEventHandler() {
        super("AnalyticsEventHandler");

        // getLooper returns null for a thread that has not started, so start must come first;
        // after start, getLooper blocks until the looper exists.
        start();
        _handler = new AnalyticsHandler(getLooper());
    }

    public void dispatchMessage(Message msg) {
        // Callable from any thread; the message is handled later on this thread, so the caller
        // does not see exceptions thrown while handling it.
        _handler.sendMessage(msg);
    }

    private class AnalyticsHandler extends Handler
    {
        public AnalyticsHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is accepted, matching the value AnalyticsTracker sets; obj must then
            // be an AnalyticsEvent.
            if (msg.what != 1) {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            AnalyticsEvent event = (AnalyticsEvent)msg.obj;
            AnalyticsEvent.EventType eventType = event.getEventType();

            switch (eventType) {
                case ACTION:
                    trackAction(event);
                    break;
                case STATE:
                    trackState(event);
                    break;
                case APP_LAUNCH:
                    initAnalytics(event);
                    break;
                case APP_RESUME:
                    trackResumeLifecycle(event);
                    break;
                case APP_PAUSE:
                    trackPauseLifecycle();
                    break;
                case MEDIA:
                    trackMedia(event);
                    break;
                case SET_PRIVACY:
                    updatePrivacySettings(event);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
            }
        }


        private boolean isStartupEvent(String eventName) {
            // Exact, case-sensitive match on the two names that get the tracking identifier added.
            return (eventName.compareTo("AppStartup") == 0) || (eventName.compareTo("AppInstall") == 0);
        }

        private void initAnalytics(AnalyticsEvent event) {
            Context context = event.getContextForAnalytics();
            Config.setContext(context);
            // The status becomes unknown only if no explicit choice was handled yet and the
            // current status is not opt-out. For example, SET_PRIVACY(true) queued before
            // APP_LAUNCH keeps opt-in.
            if(!_isPrivacyStatusUpdated && Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
            }
            _isAnalyticsEnabled = true;
        }

        private void trackState(AnalyticsEvent event) {
            if(_isAnalyticsEnabled) {
                Analytics.trackState(event.getEventName(), event.getEventData());
            }
        }

        private void trackAction(AnalyticsEvent event) {
            if(_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();
                if (isStartupEvent(eventName)) {
                    // Writes into the map the event carries, so startup events need a non-null,
                    // writable eventData.
                    eventData.put(AppMetrics.APP_PREFIX, Analytics.getTrackingIdentifier());
                }

                Analytics.trackAction(eventName, eventData);
            }
        }

        private void trackResumeLifecycle(AnalyticsEvent event) {
            Activity activity = event.getActivityForAnalytics();
            // Lifecycle calls ignore _isAnalyticsEnabled and run even before APP_LAUNCH.
            Config.collectLifecycleData(activity);
        }

        private void trackPauseLifecycle() {
            Config.pauseCollectingLifecycleData();
        }

        private void trackMedia(AnalyticsEvent event) {
            if(_isAnalyticsEnabled) {
                String eventName = event.getEventName();

                Map<String, Object> eventData = event.getEventData();
                String videoName = (String)eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings)eventData.get("mediaSettings");
                // progress is unboxed, so a MEDIA event without a Double under this key throws
                // here.
                double progress = (Double)eventData.get("progress");

                // Start opens the session before playing, and Stop stops before closing; any other
                // name does nothing.
                if ("VideoStart".equals(eventName)) {
                    Media.open(mediaSettings, null);
                    Media.play(videoName, progress);
                } else if ("VideoPause".equals(eventName)) {
                    Media.stop(videoName, progress);
                } else if ("VideoResume".equals(eventName)) {
                    Media.play(videoName, progress);
                } else if ("VideoStop".equals(eventName)) {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }

            }
        }

        private void updatePrivacySettings(AnalyticsEvent event) {
            // configValue is a primitive, so an event whose value was never set sends opt-out.
            Boolean optInStatus = event.getEventConfigValue();
            if (optInStatus) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
            } else {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
            }
            _isPrivacyStatusUpdated = true;
        }
    }
}
