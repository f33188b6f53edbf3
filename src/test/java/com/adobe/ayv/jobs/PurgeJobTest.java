package com.adobe.ayv.jobs;

import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dagger.ObjectGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: above the cache threshold (settings CachePurgeThreshold/CachePurgeAmount) the least
 * recently accessed downloaded article is deleted from disk and database first. */
@RunWith(RobolectricTestRunner.class)
public class PurgeJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void purgeOldestFirst() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(root, CardView.class).isEmpty());
        for (CardView card : StartApp.find(root, CardView.class)) {
            if ("First Article".equals(card.getContentDescription())) {
                card.performClick();
            }
        }
        ContentServer.waitFor(() -> article("first").isInstalled(true) && article("second").isInstalled(true));

        // first was read before second, the rest after both; the cache holds all but one byte.
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        FileUtils files = graph.get(FileUtils.class);
        List<Purgeable> stored = new ArrayList<>();
        stored.addAll(Article.getDao().queryForAll());
        stored.addAll(SharedResource.getDao().queryForAll());
        long total = 0;
        for (Purgeable p : stored) {
            String name = p instanceof Article ? ((Article) p).getName() : "";
            long time = "first".equals(name) ? 1000 : "second".equals(name) ? 2000 : 3000;
            graph.get(OperationFactory.class).createUpdateAccessedTimeOperation(p, time).run();
            total += p instanceof Article
                    ? files.getDirectorySize(((Article) p).getRoot()) + files.getDirectorySize(((Article) p).getTempRoot())
                    : files.getDirectorySize(((SharedResource) p).getRoot()) + files.getDirectorySize(((SharedResource) p).getTempRoot());
        }
        SettingsService settings = graph.get(SettingsService.class);
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, Object> values = (Map<String, Object>) field.get(settings);
        values.put("CachePurgeThreshold", String.valueOf(total - 1));
        values.put("CachePurgeAmount", "0");

        final File first = article("first").getRoot();
        new PurgeManager(settings, graph.get(BackgroundExecutor.class), graph.get(OperationFactory.class), files,
                graph.get(DatabaseUtils.class));
        ContentServer.waitFor(() -> flags("first") == Article.DownloadPart.NOTHING.mask);
        assertFalse(first.exists());
        assertEquals(30, flags("second") & 30);
        assertTrue(new File(article("second").getRoot(), "index.html").isFile());
    }

    /** The article row's downloadFlags in the database. */
    private static int flags(String name) throws Exception {
        return Integer.parseInt(Article.getDao().queryRaw("SELECT downloadFlags FROM article WHERE name = ?", name).getFirstResult()[0]);
    }

    private static Article article(String name) throws Exception {
        for (Article a : Article.getDao().queryForAll()) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        throw new AssertionError("no article row " + name);
    }
}
