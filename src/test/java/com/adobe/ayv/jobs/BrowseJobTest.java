/*
 * Launches the app against the content server and checks the home browse page. It checks the first
 * two cards' titles and order, their widths from the card templates, and that their thumbnails
 * load. It then checks that scrolling down brings in the later elements pages until the Nested
 * Collection card appears last.
 */
package com.adobe.ayv.jobs;

import android.view.View;
import android.widget.ImageView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.BrowseView;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 2: a browse page lays its cards out from the layout and card templates, with thumbnails and
 * titles, and scrolling to its end brings in the cards of its further elements pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void browseAndPage() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> StartJobTest.titles(root).size() >= 2);
        assertEquals("[First Article, Second Article]", StartJobTest.titles(root).subList(0, 2).toString());
        // Nested Collection is not shown before the grid is scrolled, because it comes only from a
        // later elements page.
        assertFalse(StartJobTest.titles(root).contains("Nested Collection"));

        // the wide template spans the grid's two cells, the standard one takes one
        List<CardView> cards = StartApp.find(root, CardView.class);
        // The first card must be more than twice as wide as the second, standard card.
        assertTrue(cards.get(0).getWidth() > 2 * cards.get(1).getWidth());
        for (CardView card : cards.subList(0, 2)) {
            // Each of the two cards' first image view gets a drawable once its thumbnail has been
            // loaded.
            ContentServer.waitFor(() -> StartApp.find(card, ImageView.class).get(0).getDrawable() != null);
        }

        BrowseView home = StartApp.find(root, BrowseView.class).get(0);
        ContentServer.waitFor(() -> {
            // Each poll scrolls another 200 px, so scrolling continues until the further pages
            // have loaded and Nested Collection is present.
            home.scrollBy(0, 200); // the reader drags the grid up
            return StartJobTest.titles(root).contains("Nested Collection");
        });
        List<String> titles = StartJobTest.titles(root);
        assertEquals("Nested Collection", titles.get(titles.size() - 1));
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Members Only", "Fixed Layout")));
        StartApp.save(root, "target/browse.png");
    }
}
