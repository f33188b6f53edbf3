/*
 * Builds eight articles, each with a large photo, into the home collection, shrinks the cache
 * settings through reflection, then swipes through the pages in an order that makes one article
 * the least recently read. purged and kept look up each article's database row by name and check
 * both its download state and its folder, so a pass needs disk and row to agree. read relies on
 * ArticlesJobTest to swipe and to wait for each page in turn.
 */
package com.adobe.ayv.jobs;

import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.model.Article;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/** Job 8: above the cache threshold (settings CachePurgeThreshold/CachePurgeAmount) the least
 * recently read downloaded article is deleted from disk and database first; an article on screen
 * or next to it is kept, and a purged one is downloaded again when the reader comes back to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurgeJobTest {
    /** The photo each article gets; the rest of an article is about a kB. */
    private static final int PHOTO = 100000;

    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void purgeLeastRecentlyRead() throws Exception {
        // Eight articles in a row, Page 0 to Page 7, each with a large photo: seven fit under the
        // threshold, eight do not.
        StringBuilder elements = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Each page gets index.html, a zero-filled photo of PHOTO bytes and a JSON file with
            // its title. elements collects the references for the home view in order, p0 to p7.
            File folder = new File(server.getRoot(), "articles/p" + i);
            folder.mkdir();
            Files.write(new File(folder, "index.html").toPath(), ("<html><body>Page " + i + "</body></html>").getBytes(StandardCharsets.UTF_8));
            Files.write(new File(folder, "photo.bin").toPath(), new byte[PHOTO]);
            Files.write(new File(server.getRoot(), "articles/p" + i + ".json").toPath(),
                    ("{\"version\": \"1\", \"title\": \"Page " + i + "\"}").getBytes(StandardCharsets.UTF_8));
            elements.append(i == 0 ? "" : ", ").append("\"article/p").append(i).append('"');
        }
        // The home view is rewritten to hold only these eight, with horizontal navigation so that
        // a swipe moves between them.
        Files.write(new File(server.getRoot(), "views/home.json").toPath(), ("{\"version\": \"1\", \"title\": \"Home\", "
                + "\"horizontalNavigation\": true, \"layout\": \"grid\", \"elements\": [" + elements + "]}").getBytes(StandardCharsets.UTF_8));

        final CollectionActivity activity = StartApp.launch();
        // The settings file's values, small, before the first article makes the purge manager.
        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        // The settings map is private, so it is read through reflection and changed in place, with
        // values stored as strings.
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, Object> values = (Map<String, Object>) field.get(settings);
        // The threshold of 750000 bytes fits seven 100000-byte photos plus about a kB each, but
        // not eight. Each purge must free at least 25000 bytes, which one photo covers.
        values.put("CachePurgeThreshold", String.valueOf(PHOTO * 15 / 2));
        values.put("CachePurgeAmount", String.valueOf(PHOTO / 4));

        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> {
            for (CardView card : StartApp.find(root, CardView.class)) {
                if ("Page 3".equals(card.getContentDescription())) {
                    // The poll clicks Page 3 as soon as its card appears and ends with the click's
                    // result.
                    return card.performClick();
                }
            }
            return false;
        });
        // To the end and back: Page 0, fetched on the way back, goes over the threshold. Of the
        // pages left behind, Page 7 was read longest ago (Page 1 and 2 were read again since).
        read(activity, 280, 40, 3, 4, 5, 6, 7);
        // Going back, the swipes run left to right, from x 40 to 280, through Page 7 down to Page
        // 1.
        read(activity, 40, 280, 7, 6, 5, 4, 3, 2, 1);
        // Only one article is purged: Pages 1 to 6 stay with their photos, because removing one
        // photo meets the 25000-byte amount.
        ContentServer.waitFor(() -> purged(7) && kept(0));
        for (int i = 1; i < 7; i++) {
            assertTrue(kept(i));
        }

        // Back to Page 7: downloaded again and over again; Page 0 was left behind first.
        read(activity, 280, 40, 1, 2, 3, 4, 5, 6, 7);
        ContentServer.waitFor(() -> purged(0));
        for (int i = 1; i < 8; i++) {
            assertTrue(kept(i));
        }
    }

    /** Waits for the first page to show, then swipes to each next one in turn. */
    private static void read(CollectionActivity activity, float fromX, float toX, int... pages) throws Exception {
        // A wait follows each swipe, so a swipe that lands on the wrong page fails at that page.
        ArticlesJobTest.assertArticleShown(activity, "Page " + pages[0]);
        for (int i = 1; i < pages.length; i++) {
            ArticlesJobTest.swipe(activity, fromX, toX);
            ArticlesJobTest.assertArticleShown(activity, "Page " + pages[i]);
        }
    }

    /** Nothing of the article is left: its row says so and its folder is gone. */
    private static boolean purged(int page) throws Exception {
        Article article = article("p" + page);
        // NOTHING means the row records no downloaded part, and the folder must be gone as well.
        return article.isDownloaded(Article.DownloadPart.NOTHING) && !article.getRoot().exists();
    }

    /** The article's files are on disk and its row says so. */
    private static boolean kept(int page) throws Exception {
        Article article = article("p" + page);
        // isInstalled(false) is read from the row, and the photo file shows the large asset is
        // actually on disk.
        return article.isInstalled(false) && new File(article.getRoot(), "photo.bin").isFile();
    }

    private static Article article(String name) throws Exception {
        // Reads every row and matches by name. A missing row throws AssertionError rather than
        // returning null.
        for (Article a : Article.getDao().queryForAll()) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        throw new AssertionError("no article row " + name);
    }
}
