/*
 * Writes a version-20 SQLite file at the app's database path, with a legacy article table holding
 * one row, before anything in the test touches the app's persistence. It then parses an article
 * document, builds and persists the Article, clears the DAO's object cache and reads the row back
 * field by field. At the end it checks three things: the read goes through the graph's
 * ModelObjectCache, the table holds only the new row, and the file's version has been raised to
 * 22.
 */
package com.adobe.ayv.persistence;

import android.database.sqlite.SQLiteDatabase;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** A delivered article: parsed, built by the factory, persisted, and read back from the table of a
 * database that the app has upgraded from version 20 (whose legacy article table is dropped). */
@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {
    @Test
    public void articleRoundTrip() throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("com.adobe.ayv.db");
        // SQLite cannot create the file if its databases folder does not exist yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A single legacy row, 'old'; countOf() returning 1 at the end shows that this row did not
        // survive the upgrade.
        old.execSQL("CREATE TABLE `article` (`id` VARCHAR, `manifestHref` VARCHAR)");
        old.execSQL("INSERT INTO `article` VALUES ('old', 'issue1/folio/manifest.xml')");
        // Sets SQLite's user_version, which the app's database helper compares with its own
        // version to choose the upgrade path.
        old.setVersion(20);
        old.close();

        dagger.ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // The single quotes become double quotes, so no value here may contain an apostrophe. The
        // document has no isShell key.
        String json = ("{'selfHref': '/publication/p/article/a', 'entityId': 'a', 'publicationId': 'p', 'name': 'a',"
                + " 'version': '3', 'published': '2016-01-02T00:00:00Z', 'modified': '2016-01-03T00:00:00Z',"
                + " 'title': 'Title', 'accessState': 'metered', 'isMigrated': true, 'productIds': ['x', 'y'],"
                + " 'links': {'latestVersion': {'href': '/publication/p/article/a'},"
                + "  'thumbnail': {'href': '/t.png', 'width': '800', 'height': '600'},"
                + "  'articleFolio': {'href': '/publication/p/article/a/manifest.xml'}}}").replace('\'', '"');
        ArticleDescriptor desc = graph.get(EntityDeliveryServiceParser.class).parseArticle(new ByteArrayInputStream(json.getBytes("UTF-8")));
        Article article = graph.get(EntityFactory.class).getOrCreateArticle(desc);
        article.persist();

        Dao<Article, String> dao = Article.getDao();
        // Identity check: the DAO uses the graph's cache instance, not a copy.
        assertTrue(dao.getObjectCache() == graph.get(ModelObjectCache.class));
        dao.clearObjectCache(); // forces a read from the table
        // The row's id is the article's selfHref.
        Article read = dao.queryForId("/publication/p/article/a");
        // A different instance proves the object was rebuilt from the table, not taken from the
        // cache.
        assertNotSame(article, read);
        assertEquals("a", read.getEntityId());
        assertEquals("p", read.getPublicationId());
        assertEquals("3", read.getVersion());
        // Compared against the parser's own results rather than literals, so the test checks
        // storage, not date parsing.
        assertEquals(desc.published, read.getPublished());
        assertEquals(desc.modified, read.getModified());
        assertEquals("/publication/p/article/a", read.getLatestVersionHref());
        // False because the document omits isShell, which the parser treats as a full entity.
        assertFalse(read.isShell());
        assertEquals("Title", read.getTitle());
        assertEquals(AccessState.METERED, read.getAccessState());
        assertTrue(read.isMigrated());
        // Both product ids come back in their original order.
        assertEquals("[x, y]", read.getProductIds().toString());
        assertEquals("/publication/p/article/a/manifest.xml", read.getManifestHref());
        // The thumbnail link's href becomes the default href of the dynamic thumbnail.
        assertEquals("/t.png", read.getDynamicThumbnailHref().getDefaultHref());
        assertEquals(article.getLocalStorageId(), read.getLocalStorageId());
        // Read objects are injected through the cache, and a second read is the same instance.
        assertTrue(read.getChangedSignal() != null);
        // The first read put the object in the cache, so this second query returns that same
        // instance.
        assertTrue(read == dao.queryForId("/publication/p/article/a"));
        assertEquals(1, dao.countOf());
        // Opens the file separately and read-only to confirm that the upgrade wrote version 22.
        assertEquals(22, SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }
}
