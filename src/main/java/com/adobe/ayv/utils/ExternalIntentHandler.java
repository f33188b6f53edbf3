/*
 * Hands a URI to another installed app through an ACTION_VIEW intent. It starts from the current
 * activity when there is one, and otherwise from the injected context with a new-task flag.
 * handleUriWithAnalytics wraps handleUri and calls the tracker only when an app accepted the URI,
 * so a failed launch is never reported as a click.
 */
package com.adobe.ayv.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.articlemodel.parser.OverlayType;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Opens URIs the app does not show itself (a web page in the device browser, mailto:, tel:, a
 * store link, ...) in another app, through an ACTION_VIEW intent.
 */
public class ExternalIntentHandler {

    private final Context _context;
    private final AnalyticsTracker _tracker;

    @Inject
    public ExternalIntentHandler(Context context, AnalyticsTracker tracker) {
        _context = context;
        _tracker = tracker;
    }

    /**
     * Starts the activity that handles the URI. Returns false, starting nothing, when no
     * installed app handles it.
     */
    public boolean handleUri(Uri uri) {
        // ACTION_VIEW lets the system choose the receiving app from the URI's scheme and data,
        // such as a browser for http or a dialer for tel.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Started from the resumed activity when there is one, so it joins the app's task.
        Activity activity = MainApplication.getCurrentActivity();
        Context context = (activity != null) ? activity : _context;
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Asking the package manager first handles the usual no-handler case without an exception,
        // and the catch below still covers startActivity failing to find an activity.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activity for %s", uri);
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e, "Cannot open %s", uri);
            return false;
        }
    }

    /**
     * handleUri, then, if an app took the URI, an analytics URL click to the device browser
     * naming the overlay (id and type) it came from.
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayId, OverlayType overlayType) {
        boolean handled = handleUri(uri);
        if (handled) {
            Map<String, Object> overlayMetrics = new HashMap<String, Object>();
            // A missing id or type is left out of the map instead of being stored as null, so the
            // tracker only receives keys that have values.
            if (overlayId != null) {
                overlayMetrics.put("dps.rich.id", overlayId);
            }
            if (overlayType != null) {
                overlayMetrics.put("dps.rich.type", overlayType);
            }
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, overlayMetrics);
        }
        return handled;
    }
}
