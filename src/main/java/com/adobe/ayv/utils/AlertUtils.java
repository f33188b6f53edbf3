/*
 * Builds an AlertDialog.Builder tied to whichever activity MainApplication currently reports, and
 * logs an error and returns null when there is none.
 */
package com.adobe.ayv.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils {
	// INJECTED MEMBERS
	@Inject PreferencesService _preferencesService;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;

	// CONSTRUCTOR
	@Inject
	public AlertUtils() {	
	}

    /**
     * Callers must check for null: with no current activity there is nothing to attach a dialog
     * to, so no builder is made and only an entry under the ACTIVITY log category records it.
     */
    public AlertDialog.Builder createAlertBuilder() {
        Activity currentActivity = MainApplication.getCurrentActivity();

        AlertDialog.Builder dialogBuilder;

        if (currentActivity != null)  {
            dialogBuilder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
            dialogBuilder = null;
        }

        return dialogBuilder;
    }
}
