/*
 * Walks the nested collection twice: the first pass leaves by back presses and the second by the
 * up arrow. At each level it checks the card titles, the back stack depth, the action bar title
 * and the navigation icon. The static helpers are package-visible and read the screen through the
 * fragment tagged fragment_tag, advancing the main looper before each read. tap scrolls the browse
 * view until the wanted title is among those shown and then clicks the matching card, so a card
 * below the first screenful can still be reached.
 */
package com.adobe.ayv.jobs;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.BrowseView;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.content.HtmlAssetView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: tapping the Nested Collection card opens that collection's cards over the top level,
 * where a tapped article card opens the article; back returns step by step, and up returns to the
 * top level, reached by a tap on the page that brings the hidden HUD back. The action bar shows the
 * drawer indicator at the top level and the up arrow above. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NestedJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void openNestedThenBackAndUp() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final FragmentManager fragments = activity.getSupportFragmentManager();
        ContentServer.waitFor(() -> !StartApp.find(activity.getWindow().getDecorView(), CardView.class).isEmpty());
        // At the top level the navigation icon is the drawer indicator, and the loop checks it
        // comes back after each return.
        assertTrue(toolbar(activity).getNavigationIcon() instanceof DrawerArrowDrawable);

        // Step 0 leaves by back presses and step 1 by the up arrow. Both must land on the same top
        // level with an empty back stack, so the second pass also shows that the first left
        // nothing behind.
        for (int step = 0; step < 2; step++) {
            tap(activity, "Nested Collection");
            ContentServer.waitFor(() -> shown(activity).contains("Inside Story"));
            // The nested collection holds exactly these three cards in this order, and opening it
            // adds one back stack entry.
            assertEquals("[Inside Story, Back Page, Subscribe]", shown(activity).toString());
            assertEquals(1, fragments.getBackStackEntryCount());
            assertEquals("Nested Collection", String.valueOf(activity.getSupportActionBar().getTitle()));
            StartApp.save(activity.getWindow().getDecorView(), "target/nested.png");
            // Above the top level the icon must be set and must not be the drawer indicator; that
            // icon is the up arrow.
            assertTrue(toolbar(activity).getNavigationIcon() != null && !(toolbar(activity).getNavigationIcon() instanceof DrawerArrowDrawable));

            if (step == 0) {
                tap(activity, "Inside Story");
                // The article counts as open once a web view described as Inside Story has a URL.
                // Opening it makes a second back stack entry.
                ContentServer.waitFor(() -> StartApp.find(activity.getWindow().getDecorView(), HtmlAssetView.class).stream()
                        .anyMatch(web -> "Inside Story".contentEquals(web.getContentDescription()) && web.getUrl() != null));
                assertEquals(2, fragments.getBackStackEntryCount());
                // The first back press closes the article and returns to the nested collection
                // with one entry; the second returns to the top level.
                activity.onBackPressed();
                ContentServer.waitFor(() -> shown(activity).contains("Back Page"));
                assertEquals(1, fragments.getBackStackEntryCount());
                activity.onBackPressed();
            } else {
                // The HUD hides after its delay; a tap on the page beside the cards brings it back
                // with the up arrow, and a tap on the arrow goes up.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                assertFalse(activity.getHudViewController().isVisible());
                touch(activity, 240, 300);
                assertTrue(activity.getHudViewController().isVisible());
                // Taps the arrow that came back with the HUD; the test then expects the single
                // back stack entry to be gone.
                tapNavigation(activity);
            }
            // Both ways out end here: the top level shows Nested Collection again, the title is
            // Home and the drawer indicator is back.
            ContentServer.waitFor(() -> shown(activity).contains("Nested Collection"));
            assertEquals(0, fragments.getBackStackEntryCount());
            assertEquals("Home", String.valueOf(activity.getSupportActionBar().getTitle()));
            assertTrue(toolbar(activity).getNavigationIcon() instanceof DrawerArrowDrawable);
        }
    }

    static Toolbar toolbar(CollectionActivity activity) {
        // The support library's action bar view is looked up by its id and cast to Toolbar, and
        // the icon checks above rely on this.
        return (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Taps the action bar's navigation button (drawer indicator or up arrow) as a reader does. */
    static void tapNavigation(CollectionActivity activity) {
        ArrayList<View> button = new ArrayList<>();
        // The navigation button is found by the toolbar's navigation content description, so the
        // click goes to the button view itself. get(0) throws if no view carries that description.
        toolbar(activity).findViewsWithText(button, toolbar(activity).getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
    }

    /** A finger down and up at a point of the window, through the activity's touch path, then
     * past the wait for a second tap. */
    static void touch(CollectionActivity activity, float x, float y) {
        // Both events share the down time now, and the up event is stamped 50 ms later at the same
        // point, so the pair reads as one quick tap with meta state 0.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Titles of the cards on the screen in the collection view on top. */
    static List<String> shown(CollectionActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // frames and fades run on
        // Titles are read from the view of the fragment tagged fragment_tag, so only the
        // collection on top is seen, not the window's whole tree.
        return StartJobTest.titles(activity.getSupportFragmentManager().findFragmentByTag("fragment_tag").getView());
    }

    /** Scrolls the browse page until the card shows, then taps it. */
    static void tap(CollectionActivity activity, String title) throws Exception {
        final View root = activity.getSupportFragmentManager().findFragmentByTag("fragment_tag").getView();
        ContentServer.waitFor(() -> {
            // Each poll scrolls the first browse view down by 200 pixels and reads the titles
            // again, so the loop stops as soon as the card shows. If it never shows, waitFor
            // decides the outcome.
            StartApp.find(root, BrowseView.class).get(0).scrollBy(0, 200);
            return shown(activity).contains(title);
        });
        // Every card whose first text view matches is clicked, so a title shown twice would be
        // clicked twice.
        for (CardView card : StartApp.find(root, CardView.class)) {
            if (title.contentEquals(StartApp.find(card, TextView.class).get(0).getText())) {
                card.performClick();
            }
        }
    }
}
