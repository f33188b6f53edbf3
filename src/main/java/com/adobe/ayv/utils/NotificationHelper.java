/*
 * Looks up the system NotificationManager once, through the app context from MainApplication, and
 * keeps it in a private field when the singleton instance is built.
 */
package com.adobe.ayv.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.adobe.ayv.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject
    public NotificationHelper() {
        Context context = MainApplication.getAppContext();
        _notificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
    }

}
