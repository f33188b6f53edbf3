/*
 * Opens the settings screen from the navigation drawer and checks that unchecking the analytics
 * preference turns the analytics library's privacy status to opt-out, and that it stays opt-out
 * after returning. The collection activity is built by hand with its controller kept, so it can be
 * paused while SettingsActivity runs and resumed afterwards. SettingsActivity is built from the
 * intent the drawer click started.
 */
package com.adobe.ayv.jobs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the drawer's settings item opens the settings screen; its analytics opt-in tells the analytics library, and the choice holds. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void settingsFromDrawer() throws Exception {
        // StartApp.launch(), keeping the controller to come back to the collection
        ActivityController<CollectionActivity> app = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        View root = app.get().getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(root, CardView.class).isEmpty());
        // Analytics starts opted in, which is the state the preference click flips.
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

        // The drawer is opened without animation so its rows can be found at once.
        StartApp.find(root, DrawerLayout.class).get(0).openDrawer(Gravity.LEFT, false);
        ContentServer.waitFor(() -> row(root, "Settings") != null);
        row(root, "Settings").performClick();
        // peekNextStartedActivity waits without taking the intent; getNextStartedActivity then
        // removes it, and it is used to build the settings activity.
        ContentServer.waitFor(() -> shadowOf(app.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The collection is paused before the settings activity is set up, as it would be under a
        // new activity.
        app.pause();

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // The preference fragment sits in the content frame, and its list rows are read in order
        // as Preference items.
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((Preference) list.getItemAtPosition(i)).getKey());
        }
        // Row 1 is analytics_enabled, which the click below relies on.
        assertEquals(Arrays.asList("general", "analytics_enabled", "privacy_policy", "about", "version", "build"), rows);
        assertNotNull(fragment.findPreference("version").getSummary());
        assertNotNull(fragment.findPreference("build").getSummary());

        list.performItemClick(null, 1, 1); // the analytics opt-in, checked: unchecks it
        // The status is polled until it reads opt-out.
        ContentServer.waitFor(() -> MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT == Config.getPrivacyStatus());

        // back to the collection: the reader's choice still holds
        settings.pause().stop().destroy();
        app.resume();
        ContentServer.waitFor(() -> true);
        // Resuming the collection must leave the status at opt-out, not set it back to opt-in.
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
    }

    /** The shown text row with the given text. */
    private static TextView row(View root, String text) {
        // Any TextView under the root can match, not only drawer rows. The first one with exactly
        // this text is returned, or null so the poll retries.
        for (TextView view : StartApp.find(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }
}
