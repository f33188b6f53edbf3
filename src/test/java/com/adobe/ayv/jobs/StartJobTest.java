/*
 * Checks the first start: a splash appears, the publication and top-level collection are fetched
 * and stored, and then cards replace the splash. A lifecycle callback is registered before launch
 * so it can sample the splash right after the activity starts. That sample is checked once the
 * test has waited for cards to show and the splash to be GONE. The database is then queried
 * directly for what start-up stored. titles is package-visible and reads the visible cards' first
 * text views.
 */
package com.adobe.ayv.jobs;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.R;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Publication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 1: the app starts on a splash, loads the publication and its top-level collection from the
 * server into the database, then shows the first browse page's cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void start() throws Exception {
        // One-slot arrays let the callback, which runs inside launch, pass values back to the
        // test.
        final View[] splash = new View[1];
        final boolean[] splashShown = new boolean[1];
        // This must be registered before StartApp.launch, or the post-start moment is missed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityPostStarted(Activity activity) { // the collection view has just been made
                splash[0] = activity.findViewById(R.id.splash_view);
                splashShown[0] = splash[0].getVisibility() == View.VISIBLE;
            }
        });
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        // Cards alone are not enough, because the splash must also have been hidden.
        ContentServer.waitFor(() -> !titles(root).isEmpty() && splash[0].getVisibility() == View.GONE);
        assertEquals(true, splashShown[0]);
        assertEquals("[First Article, Second Article]", titles(root).subList(0, 2).toString());
        assertEquals("Home", String.valueOf(activity.getSupportActionBar().getTitle()));

        List<Publication> publications = Publication.getDao().queryForAll();
        assertEquals(1, publications.size());
        assertEquals("Sample Magazine", publications.get(0).getTitle());
        assertFalse(publications.get(0).isShell());
        // The TreeSet sorts and removes duplicates, so the query's order cannot change the result.
        // Any shell is labelled, and the expected value shows that none is left.
        TreeSet<String> collections = new TreeSet<>();
        for (Collection collection : Collection.getDao().queryForAll()) {
            collections.add(collection.getTitle() + (collection.isShell() ? " (shell)" : ""));
        }
        assertEquals("[Home, Nested Collection, Sample Magazine]", collections.toString());
    }

    /** Titles of the cards on the screen, in layout order. */
    static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        for (CardView card : StartApp.find(root, CardView.class)) {
            // Only cards with a visible rectangle count, so cards scrolled off screen are left
            // out.
            if (card.getGlobalVisibleRect(new Rect())) {
                // The card's first TextView is taken as its title.
                titles.add(String.valueOf(StartApp.find(card, TextView.class).get(0).getText()));
            }
        }
        return titles;
    }

    /**
     * Empty bodies for the remaining callbacks let the test override just one.
     */
    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
