/*
 * Toggles the analytics check box in the settings screen and follows the effect in two places. The
 * app's tracker is checked at once, and the analytics library's Config, whose status is awaited,
 * is checked second. The tracker is reset to no stored choice first, so the box starts checked.
 * click finds the preference's row in the fragment's list and taps it. That goes through the
 * list's item-click path, as a real tap would, rather than changing the preference directly.
 */
package com.adobe.ayv.library.settings;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The analytics opt-in check box in the settings screen drives the tracker and the analytics library. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Test
    public void analyticsOptInToggles() throws Exception {
        AnalyticsTracker tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);
        // Because the tracker is shared through the application graph, resetting it keeps an
        // earlier choice from changing the starting state.
        tracker.setPrivacyStatus(null); // as at app start: no choice stored, so opted in
        assertTrue(tracker.isOptedIn());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper lets the fragment finish attaching and building its list before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference("analytics_enabled");
        assertTrue(box.isChecked());

        click(fragment, box);
        assertFalse(box.isChecked());
        assertFalse(tracker.isOptedIn());
        // The library's status is awaited rather than asserted, since it need not change at once.
        ContentServer.waitFor(() -> MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT == Config.getPrivacyStatus());

        click(fragment, box);
        assertTrue(box.isChecked());
        assertTrue(tracker.isOptedIn());
        ContentServer.waitFor(() -> MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN == Config.getPrivacyStatus());
    }

    /** A tap on the preference's row in the fragment's list. */
    private static void click(PreferenceFragment fragment, Object preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are compared by identity, so the object passed in must be the preference
            // itself. A row that is a header or separator never matches.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        // If the preference is not listed, the test fails here instead of clicking nothing.
        throw new AssertionError("preference not listed");
    }
}
