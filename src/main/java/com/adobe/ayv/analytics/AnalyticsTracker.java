/*
 * Front end that app code uses to send analytics. Each track and lifecycle method builds an
 * AnalyticsEvent, and sendMessageToLibrary queues it on a single AnalyticsEventHandler thread
 * created on first use, so callers do not wait on the library. setPrivacyStatus decides opt-in
 * from an explicit choice, a stored preference or the preview setting, keeps it in memory and
 * forwards it as a SET_PRIVACY event. The consent dialog stores the user's answer before sending
 * it, which later makes isOptInDialogRequired return false. combineMetrics merges metric maps, and
 * printHashMap sorts them for logging.
 */
package com.adobe.ayv.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.adobe.ayv.R;
import com.adobe.ayv.articlemodel.parser.OverlayType;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.AlertUtils;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.mobile.Analytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facade to the external analytics implementation.
 *
 */
@Singleton
public class AnalyticsTracker {
    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    AlertUtils _alertUtils;

    /**
     * In-memory copy of the last status sent; false until setPrivacyStatus runs.
     */
    private boolean _optInStatus = false;
    private AnalyticsEventHandler _analyticsHandler;
    /**
     * Read and set only while holding _handlerLock, so at most one handler thread is created.
     */
    private boolean _isHandlerInitialized = false;
    private final Object _handlerLock = new Object();
    /**
     * Kept so the same dialog is shown again instead of building a second one.
     */
    private AlertDialog _alertDialog;


    @Inject
    public AnalyticsTracker() {}

    public boolean isOptInDialogRequired() {
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // True only when the setting is present and true, the app is not in preview, and no answer
        // is stored yet; a missing setting counts as false.
        return confStatus != null && confStatus && !_settingsService.isPreview() && _preferencesService.getBoolean(R.string.analytics_optin_status_key) == null;
    }

    /**
     * Null means no explicit choice. If a choice is stored, that choice is restored and sent
     * below.
     */
    public void setPrivacyStatus(Boolean userHasOptedIn) {
        if (userHasOptedIn == null) {
            Boolean storedChoice = _preferencesService.getBoolean(R.string.analytics_optin_status_key);
            if (storedChoice != null) {
                _optInStatus = storedChoice;
            } else {
                if (_settingsService.isPreview()) {
                    // In preview we don't prompt user for data consent, and we do not track data
                    _optInStatus = false;
                } else {
                    // By default the data is sent as though the user had consented,
                    // but nothing is persisted to the preferences.
                    _optInStatus = true;
                }
            }
        } else {
            if (userHasOptedIn) {
                _optInStatus = true;
            } else {
                _optInStatus = false;
            }
        }

        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        // Sent even when unchanged, so the handler thread ends with the latest value and treats
        // the status as explicitly set.
        msgEvent.configValue = _optInStatus;
        sendMessageToLibrary(msgEvent);
    }

    public boolean isOptedIn() {
        return _optInStatus;
    }

    public void showEnableUsageTrackerPrompt(final Activity act) {
        if (_alertDialog == null) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(act.getResources().getString(R.string.enable_data_usage_tracking_prompt_title));
            builder.setMessage(act.getResources().getString(R.string.enable_data_usage_tracking_prompt_text));
            builder.setPositiveButton(R.string.enable_data_usage_tracking_prompt_uh, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The answer is stored before it is sent, so a later setPrivacyStatus(null)
                    // restores it and the dialog is no longer required.
                    _preferencesService.setBoolean(R.string.analytics_optin_status_key, true);
                    setPrivacyStatus(true);
                }
            });
            builder.setNegativeButton(R.string.enable_data_usage_tracking_prompt_nuh, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _preferencesService.setBoolean(R.string.analytics_optin_status_key, false);
                    setPrivacyStatus(false);
                }
            });
            // Back presses and outside touches do not close it, so the user has to pick one of the
            // two buttons, each of which stores a choice.
            builder.setCancelable(false);
            _alertDialog = builder.show();

        } else if (!_alertDialog.isShowing()) {
            // Reuses the earlier dialog when it is hidden; if it is already showing, nothing
            // happens.
            _alertDialog.show();
        }
    }

    public String getTrackingIdentifier() {
        return Analytics.getTrackingIdentifier();
    }

    public enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        private UrlDestination(String destination) {
            _destination = destination;
        }

        public String toString() {
            // Returns the label, so a destination put into a metrics map prints as, for example,
            // InWebViewer.
            return _destination;
        }
    };

    public void trackAction(String actionName, Map<String, Object>... moreMetricsArrays) {

        // Merges the maps into a new map, with later maps winning on duplicate keys, so the
        // caller's maps are not modified.
        Map<String, Object> dataToSend = combineMetrics(moreMetricsArrays);
        DpsLog.d( DpsLogCategory.ANALYTICS,"ACTION:%s, data:%s", actionName, printHashMap(dataToSend));

        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, dataToSend);
        sendMessageToLibrary(msgEvent);
    }

    public void trackState(String state, String pageName, Map<String, Object>... moreMetricsArrays) {

        Map<String,Object> dataToSend = combineMetrics(moreMetricsArrays);
        // state is stored under both keys, and pageName, not state, becomes the event name the
        // library receives.
        dataToSend.put("dps.state", state);
        dataToSend.put("dps.event", state);

        DpsLog.d( DpsLogCategory.ANALYTICS,"STATE:%s, PAGENAME: %s, data:%s", state, pageName, printHashMap(dataToSend));

        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, pageName, dataToSend);
        sendMessageToLibrary(msgEvent);
    }

    public void trackMedia( String eventType, Map<String, Object>... moreMetricsArrays ) {
        Map<String,Object> dataToSend = combineMetrics(moreMetricsArrays);
        DpsLog.d( DpsLogCategory.ANALYTICS,"MEDIA:%s, data:%s", eventType, printHashMap(dataToSend));

        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventType, dataToSend);
        sendMessageToLibrary(msgEvent);
    }

    public void trackApplicationLaunched(Context context)
    {
        // The handler thread enables action, state and media tracking only once this event is
        // processed, so such events queued earlier are dropped.
        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        msgEvent.context = context;

        sendMessageToLibrary(msgEvent);
    }

    // To set the activity, on which lifecycle data is to be calculated.
    public void onActivityResume(Activity activity) {
        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        msgEvent.activity = activity;

        sendMessageToLibrary(msgEvent);
    }

    // To pause lifecycle data calculation
    public void onActivityPause() {
        AnalyticsEvent msgEvent = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);

        sendMessageToLibrary(msgEvent);
    }

    public void trackURLClick(String url, UrlDestination destination, Map<String, Object>... moreMetricsArrays) {
        Map<String,Object> dataToSend = combineMetrics(moreMetricsArrays);

        // Only true when the varargs array itself was null; an empty argument list gives an empty
        // map and no default type.
        if (dataToSend == null) {
            dataToSend = new ConcurrentHashMap<String, Object>();
            dataToSend.put("dps.rich.type", OverlayType.APPLICATION);
        }
        dataToSend.put("dps.rich.url", url);
        // These puts overwrite any of the same keys passed in moreMetricsArrays.
        dataToSend.put("dps.rich.destination", destination);

        trackAction("URLClick", dataToSend);
    }

    private void sendMessageToLibrary(AnalyticsEvent event)
    {
        synchronized (_handlerLock)
        {
            if (!_isHandlerInitialized)
            {
                // The first caller creates and starts the handler thread; every later call reuses
                // it.
                _analyticsHandler = new AnalyticsEventHandler() ;

                _isHandlerInitialized = true;
            }
        }

        Message msg = new Message();
        // The handler throws for any other what value.
        msg.what = 1;
        msg.obj = event;

        _analyticsHandler.dispatchMessage(msg);
    }

    private static String printHashMap( Map< String, Object > data ) {

        String returnString = "{";
        List<Map.Entry<String, Object>> list = new LinkedList<Map.Entry<String, Object>>(data.entrySet());

        // Sort
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Keys are compared as Comparable, which makes the log order stable. For example,
                // entries b=2 and a=1 log as {a:1, b:2, } with a trailing separator.
                return ((Comparable) ((Map.Entry) (o1)).getKey()).compareTo(((Map.Entry) (o2)).getKey());
            }
        });


        for (Iterator it = list.iterator(); it.hasNext();) {

            Map.Entry entry = (Map.Entry)it.next();
            returnString = returnString + entry.getKey() + ":" + entry.getValue() + ", ";

        }

        returnString = returnString + "}";
        return returnString;
    }

    public static Map<String, Object> combineMetrics(Map<String, Object>... moreMetricsArrays) {
        // Returns null only when the array itself is null; calling with no maps gives an empty
        // map.
        Map<String, Object> dataToSend = null;

        if (moreMetricsArrays != null) {
            // ConcurrentHashMap rejects null keys and values, so putAll throws if an input map
            // holds one; a null map in the array also throws.
            dataToSend = new ConcurrentHashMap<String, Object>();
            for (Map<String, Object> moreMetrics : moreMetricsArrays) {
                dataToSend.putAll(moreMetrics);
            }
        }

        return dataToSend;
    }
}
