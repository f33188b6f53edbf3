/*
 * Base activity that logs each lifecycle callback with the class name and identity hash, and keeps
 * MainApplication's current-activity reference pointing at the resumed activity. onResume
 * registers the activity. onPause and onDestroy clear the reference only if it still points to
 * this instance. The pause flag is read through isPaused(). An injected PurchasingService, when
 * present, receives activity results and is told to cancel purchases on destroy. This class never
 * injects itself, so _purchasingService stays null unless its members injector is called on the
 * instance.
 */
package com.adobe.ayv.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.purchasing.PurchasingService;

import javax.inject.Inject;

public abstract class DpsActivity extends AppCompatActivity {

    @Inject
    PurchasingService _purchasingService;

    private boolean _isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onResume();
        // The flag is cleared and the activity registered only after super.onResume returns.
        _isPaused = false;
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());

        // The reference is cleared before super.onPause, so the current-activity reference is no
        // longer this instance during the rest of pausing.
        clearReferences();
        super.onPause();
        _isPaused = true;
    }

    @Override
    protected void onStop() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(),
                isChangingConfigurations());

        // Clears again because onDestroy can run without the reference having been cleared by
        // onPause on this instance.
        clearReferences();
        super.onDestroy();

        // In case any asynchronous billing interactions have been left in progress...
        if (_purchasingService != null) {
            _purchasingService.cancelPurchases();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(),
                isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

        if (_purchasingService != null) {
            // Forwarded after the superclass handles the result, for every request code.
            // PurchasingService decides which results it acts on.
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private void clearReferences() {
        Activity curActivity = MainApplication.getCurrentActivity();
        // Compares against this instance, so a newer activity that has already registered itself
        // as current is not wiped out.
        if (this.equals(curActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    public boolean isPaused() {
        return _isPaused;
    }
}
