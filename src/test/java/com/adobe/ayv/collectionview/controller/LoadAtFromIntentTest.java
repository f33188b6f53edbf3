/*
 * Exercises CollectionViewUtils.getLoadAtFromIntent and getCollectionElementFromLoadAt with the
 * intents a CollectionActivity may receive. The checks share one test because they share state.
 * The launcher intent sets MainApplication's current publication, a side-load intent replaces it,
 * and later intents must leave that replacement in place. Side loading runs on real folders in a
 * TemporaryFolder, each holding an Article.xml or not.
 */
package com.adobe.ayv.collectionview.controller;

import android.content.Intent;
import android.net.Uri;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.joins.CollectionElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Where a CollectionActivity opens: the LoadAt read from its intent, and the side loading branch
 * that turns article folders into a collection.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadAtFromIntentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void intentsResolveToLoadAts() throws Exception {
        CollectionViewUtils utils = MainApplication.getApplication().getApplicationGraph().get(CollectionViewUtils.class);

        // The launcher intent opens the top level content and sets a current publication.
        LoadAt launcher = utils.getLoadAtFromIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, launcher.getType());
        // The top-level LoadAt carries -1 as its element id rather than the id of any stored
        // element.
        assertEquals(-1, launcher.getElementId());
        // Kept so it can be compared with the publication that side loading installs below.
        Publication shell = MainApplication.getPublication();
        assertNotNull(shell);

        // A link delivered as the intent's data is not read: the top level content opens.
        LoadAt link = utils.getLoadAtFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("navto://article/first")));
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, link.getType());

        // A "load_at" extra is taken as it is.
        LoadAt byId = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, 7, null, null, null, "pub", 1, "top", null);
        // The LoadAt is placed in the extras and read back, and its type and id survive the trip.
        LoadAt read = utils.getLoadAtFromIntent(new Intent().putExtra("load_at", byId));
        assertEquals(LoadAt.Type.LOAD_VIA_ELEMENT_ID, read.getType());
        assertEquals(7, read.getElementId());
        // an element id that is not stored resolves to nothing
        assertNull(utils.getCollectionElementFromLoadAt(read));

        // "sideload_dir" wins over "load_at".
        File dir = temp.newFolder("side");
        // The folders are created as b then a, so the later assertion shows that elements are
        // ordered by path, not by creation order.
        for (String name : new String[] {"b", "a"}) {
            File article = new File(dir, name);
            assertTrue(article.mkdir());
            // An empty Article.xml file is enough for the folder to be taken as an article in the
            // steps below.
            assertTrue(new File(article, "Article.xml").createNewFile());
        }
        assertTrue(new File(dir, "notes").mkdir());
        LoadAt sideload = utils.getLoadAtFromIntent(new Intent().putExtra("load_at", byId).putExtra("sideload_dir", dir.getPath()));
        assertEquals(LoadAt.Type.LOAD_VIA_SIDELOADING, sideload.getType());
        // Only the sideload_dir path is recorded, as a one-element list.
        assertEquals(Collections.singletonList(dir.getPath()), sideload.getSideloadDirs());

        // Each article folder becomes an element of a new collection, in path order; the folder
        // without an article is skipped. The side loaded publication becomes the current one and
        // a later intent keeps it.
        CollectionElement element = utils.getCollectionElementFromLoadAt(sideload);
        Collection collection = (Collection) element.getContentElement();
        List<String> roots = new ArrayList<>();
        // All side-loaded elements are expected in the leading chunk. Each article's root folder
        // name shows which folder it came from.
        for (CollectionElement e : collection.getChunks().getLeadingChunk().getElements()) {
            roots.add(((Article) e.getContentElement()).getRoot().getName());
        }
        assertEquals(Arrays.asList("a", "b"), roots);
        Publication sideloaded = MainApplication.getPublication();
        assertNotSame(shell, sideloaded);
        // A plain ACTION_MAIN intent without the launcher category, read after side loading, does
        // not swap the publication back.
        utils.getLoadAtFromIntent(new Intent(Intent.ACTION_MAIN));
        assertSame(sideloaded, MainApplication.getPublication());

        // A folder with no article resolves to nothing.
        LoadAt empty = utils.getLoadAtFromIntent(new Intent().putExtra("sideload_dir", temp.newFolder("empty").getPath()));
        // The empty folder still yields a LoadAt, but the lookup returns null because no element
        // can be built from it.
        assertNull(utils.getCollectionElementFromLoadAt(empty));
    }
}
