package com.adobe.ayv.jobs;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.library.settings.SettingsActivity;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the drawer's settings item opens the settings screen; its analytics opt-in tells the analytics library, and the choice holds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void settingsFromDrawer() throws Exception {
        CollectionActivity main = StartApp.launch();
        View root = main.getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(root, CardView.class).isEmpty());
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

        StartApp.find(root, DrawerLayout.class).get(0).openDrawer(Gravity.LEFT, false);
        ContentServer.waitFor(() -> row(root, "Settings") != null);
        row(root, "Settings").performClick();
        ContentServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference analytics = (CheckBoxPreference) fragment.findPreference("analytics_enabled");
        assertTrue(analytics.isChecked());
        assertNotNull(fragment.findPreference("privacy_policy"));
        assertNotNull(fragment.findPreference("version").getSummary());
        assertNotNull(fragment.findPreference("build").getSummary());
        for (String removed : new String[] {"metered_download", "storage_location", "mock_versioning", "endpoints", "publication_id"}) {
            assertNull(removed, fragment.findPreference(removed));
        }

        click(fragment, analytics);
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());

        // back to the collection: the reader's choice still holds
        settings.pause().stop().destroy();
        Robolectric.buildActivity(CollectionActivity.class).setup();
        ContentServer.waitFor(() -> true);
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
    }

    private static TextView row(View root, String text) {
        for (TextView view : StartApp.find(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** A tap on the preference's row in the settings list. */
    private static void click(PreferenceFragment fragment, Object preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("preference not listed");
    }
}
