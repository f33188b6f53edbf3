/*
 * Shows the settings fragment full screen, with an up arrow that closes the activity, after
 * applying the orientation chosen in the app settings.
 */
package com.adobe.ayv.library.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Hosts the SettingsFragment (a framework PreferenceFragment, hence the framework fragment
 * manager). Opened from the drawer's settings item.
 */
public class SettingsActivity extends DpsActivity
{
    @Inject
    DeviceUtils _deviceUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Injection comes first, so _deviceUtils is set before the base class's onCreate runs and
        // before the orientation is applied.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        super.onCreate(savedInstanceState);
        _deviceUtils.setOrientationFromAppSettings(this);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up ends this activity instead of navigating to a parent, so the user returns to
            // whatever screen opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
