/*
 * Builds a small publication on the server's disk, launches the collection screen and checks the
 * pixel bounds of each card the browse view lays out. The JSON files chain together: the
 * publication leads to a top view, then to a grid view of five elements, then to a grid layout
 * with 1x1, 2x1 and 2x2 card templates. The test polls until all five cards are attached and no
 * layout is pending. It then compares each card's left, top, width and height with values worked
 * out from the layout at density 2.
 */
package com.adobe.ayv.browseview;

import android.content.Intent;
import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.R;
import com.adobe.ayv.browseview.view.BrowseView;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The browse grid of a served collection: LayoutAlgorithm places the cards of every page in
 * reading order, and the browse view sizes and positions them from the layout's cells per line,
 * margins, gutter and cell aspect ratio (in dp, here at density 2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BrowseGridLayoutTest {
    @Rule
    public ContentServer server = new ContentServer();

    private void write(String path, String json) throws Exception {
        // Single quotes are swapped for double quotes so the JSON can be written inline, which
        // means no value here may contain an apostrophe.
        Files.write(new File(server.getRoot(), path).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void cardsArePlacedOnTheLayoutGrid() throws Exception {
        // topLevelContent names t6top, the view written next, and that view lists the grid view as
        // its only element.
        write("publication.json", "{'name': 'sample-project', 'version': '1', 'title': 'T', 'topLevelContent': 't6top'}");
        write("views/t6top.json", "{'version': '1', 'title': 'Top', 'openTo': 'contentView', 'layout': 't6layout',"
                + " 'elements': ['view/t6grid']}");
        // Five elements over three pages of two (the server's page size).
        write("views/t6grid.json", "{'version': '1', 'title': 'Grid', 'openTo': 'browsePage', 'layout': 't6layout', 'elements': ["
                + "{'ref': 'article/first', 'cardTemplate': 't6wide'}, 'article/second', {'ref': 'article/inside', 'cardTemplate': 't6big'},"
                + "{'ref': 'article/backpage', 'cardTemplate': 't6wide'}, 'article/fixed']}");
        write("layouts/t6layout.json", "{'version': '1', 'layoutType': 'grid', 'cellsPerLine': 3, 'cellAspectRatio': 2.0,"
                + " 'lateralMargin': '10dp', 'topMargin': '6dp', 'gutter': '4dp', 'cardTemplates': ['t6one', 't6wide', 't6big']}");
        // A template gives only a width and height in cells and a blueprint. The bare string
        // elements in the grid have no cardTemplate and are expected as 1x1 cards, the same size
        // as t6one.
        write("cardTemplates/t6one.json", "{'version': '1', 'width': 1, 'height': 1, 'blueprint': 'no-image'}");
        write("cardTemplates/t6wide.json", "{'version': '1', 'width': 2, 'height': 1, 'blueprint': 'no-image'}");
        write("cardTemplates/t6big.json", "{'version': '1', 'width': 2, 'height': 2, 'blueprint': 'no-image'}");

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so the collection starts
        // loading before polling begins.
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        final BrowseView[] found = new BrowseView[1];
        final Map<String, View> cards = new HashMap<>();
        // The lambda runs repeatedly until it returns true. The map is cleared on each try so
        // cards from an earlier try are never kept. found holds the last BrowseView for use after
        // the wait.
        ContentServer.waitFor(() -> {
            // the collection view builds the browse view once its collection is in
            BrowseView browseView = found[0] = (BrowseView) activity.findViewById(R.id.browse_view);
            cards.clear();
            if (browseView == null) {
                return false;
            }
            for (int i = 0; i < browseView.getChildCount(); i++) {
                View child = browseView.getChildAt(i);
                // Card views not yet bound to a collection element are skipped. Cards are keyed by
                // their content element's name, which is the article name from the ref.
                if (child instanceof CardView && ((CardView) child).getCollectionElement() != null) {
                    cards.put(((CardView) child).getCollectionElement().getContentElement().getName(), child);
                }
            }
            // Requiring isLayoutRequested to be false means the bounds read below come from a
            // finished layout, not one still queued.
            return cards.size() == 5 && !browseView.isLayoutRequested();
        });

        BrowseView browseView = found[0];
        // 640 px wide: margins 2 x 20, gutters 2 x 8, so cells are (640 - 56) / 3 = 194 px wide and
        // 194 / 2.0 = 97 high; a cell step is 202 across and 105 down, after 20 left and 12 on top.
        assertEquals(640, browseView.getWidth());
        assertCard(cards, "first", 20, 12, 396, 97);     // 2x1 at row 0, column 0
        assertCard(cards, "second", 424, 12, 194, 97);   // 1x1 beside it
        // Worked numbers: top = 12 + 105 = 117, width = 2 x 194 + 8 = 396, height = 2 x 97 + 8 =
        // 202.
        assertCard(cards, "inside", 20, 117, 396, 202);  // 2x2 on the next line
        // a 2x1 card finds no room beside the 2x2 one and wraps below it; the free cells above stay empty
        assertCard(cards, "backpage", 20, 327, 396, 97);
        assertCard(cards, "fixed", 424, 327, 194, 97);   // 1x1 fills the rest of that row
    }

    private static void assertCard(Map<String, View> cards, String name, int left, int top, int width, int height) {
        View card = cards.get(name);
        // The card name is the message, and both sides use the form left,top widthxheight, so a
        // mismatch shows every bound at once.
        assertEquals(name, left + "," + top + " " + width + "x" + height,
                card.getLeft() + "," + card.getTop() + " " + card.getWidth() + "x" + card.getHeight());
    }
}
