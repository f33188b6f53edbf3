/*
 * Opens the nested collection from its card, then uses the drawer to reach each destination it
 * lists. Tapping a drawer row there starts a new collection activity, which the test builds from
 * the started intent. In that activity, Home scrolls the top level back, Settings starts the
 * settings activity and Sign in shows the authentication fragment. frames advances time and draws
 * the screen at each check.
 */
package com.adobe.ayv.jobs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.R;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.auth.AuthenticationFragment;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.drawer.DrawerView;
import com.adobe.ayv.library.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the drawer lists the logo, the top-level collection's elements, sign-in and settings;
 * each row opens what it names, also from a collection opened from its card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    /**
     * The activity currently on screen, read by the static helpers open and frames. It is
     * reassigned when the restarted activity is built, so the helpers then act on that one.
     */
    private static CollectionActivity _activity;

    @Test
    public void drawerRowsOpenWhatTheyName() throws Exception {
        final CollectionActivity first = _activity = StartApp.launch();
        ContentServer.waitFor(() -> !StartJobTest.titles(first.getWindow().getDecorView()).isEmpty());
        NestedJobTest.tap(first, "Nested Collection");
        ContentServer.waitFor(() -> NestedJobTest.shown(first).contains("Inside Story"));
        ((DrawerLayout) first.findViewById(R.id.drawer_view).getParent()).openDrawer(Gravity.LEFT); // an edge swipe
        // frames comes first in each condition. It always returns true, so every poll advances 50
        // ms and draws before the real check, and short-circuiting never skips it.
        ContentServer.waitFor(() -> frames() && ((DrawerLayout) first.findViewById(R.id.drawer_view).getParent()).isDrawerOpen(Gravity.LEFT));
        // Text row 1 is Nested Collection; tapping it starts another activity instead of changing
        // this one.
        StartApp.find(first.findViewById(R.id.drawer_list), TextView.class).get(1).performClick(); // Nested Collection
        ContentServer.waitFor(() -> frames() && shadowOf(first).peekNextStartedActivity() != null);

        // The app restarts at the top level, at the tapped row's page.
        final CollectionActivity activity = _activity = Robolectric.buildActivity(CollectionActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // This second activity is built from the intent the first one started, so it opens at the
        // page of the row that was tapped.
        final View root = activity.getWindow().getDecorView();
        final DrawerLayout drawer = StartApp.find(root, DrawerLayout.class).get(0);
        // The restarted activity must show the nested collection's elements, in order, at the top
        // level.
        ContentServer.waitFor(() -> frames() && "[Inside Story, Back Page, Subscribe]".equals(StartJobTest.titles(root).toString()));

        List<TextView> rows = open();
        assertEquals("[Home, Nested Collection, Sign in, Settings]", rows.stream().map(TextView::getText).map(String::valueOf).collect(Collectors.toList()).toString());
        // Child 0 of the drawer list is the logo; it is not a TextView, so it is not among the
        // rows. It gets its drawable once the logo image loads.
        final View logo = ((ViewGroup) activity.findViewById(R.id.drawer_list)).getChildAt(0);
        ContentServer.waitFor(() -> logo instanceof ImageView && ((ImageView) logo).getDrawable() != null);
        StartApp.save(root, "target/drawer.png");

        // Tapping Home must close the drawer and scroll back, so First Article is shown and Inside
        // Story is not.
        rows.get(0).performClick(); // Home: the top level scrolls to its page
        ContentServer.waitFor(() -> frames() && !drawer.isDrawerVisible(Gravity.LEFT)
                && StartJobTest.titles(root).contains("First Article") && !StartJobTest.titles(root).contains("Inside Story"));

        rows = open();
        assertEquals(2, ((DrawerView) activity.findViewById(R.id.drawer_view)).getDrawerAdapter().getSelectedIndex());
        rows.get(3).performClick(); // Settings
        ContentServer.waitFor(() -> frames() && shadowOf(activity).peekNextStartedActivity() != null);
        // Robolectric only records the started activity. The test consumes that intent and stays
        // on the same activity, so the drawer can be opened again for Sign in.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        open().get(2).performClick(); // Sign in
        ContentServer.waitFor(() -> frames() && activity.getSupportFragmentManager().findFragmentByTag("AuthenticationFragment") instanceof AuthenticationFragment);
    }

    /** Taps the action bar's drawer button, lets the drawer slide open and gives its text rows. */
    private static List<TextView> open() throws Exception {
        NestedJobTest.tapNavigation(_activity);
        ContentServer.waitFor(() -> frames() && ((DrawerLayout) _activity.findViewById(R.id.drawer_view).getParent()).isDrawerOpen(Gravity.LEFT));
        // Only TextViews are gathered, so index 0 is Home, 1 Nested Collection, 2 Sign in and 3
        // Settings.
        return StartApp.find(_activity.findViewById(R.id.drawer_list), TextView.class);
    }

    /** A frame passes and the screen is drawn, as Robolectric draws none by itself. */
    private static boolean frames() {
        View root = _activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }
}
