/*
 * Checks that a shell collection dropped from the object cache can be refreshed after it is read
 * back from its table. The nested view is raised to version 2, and a shell with the matching
 * versioned href is saved. The cache is cleared so the next query builds a new object from the
 * stored row. The refresh of that object must complete and deliver the view's elements into its
 * leading chunk. The app is started first so the graph and database exist.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A shell collection that the cache let go of is read back from its table with its chunks; its
 * refresh adds the delivered elements page (a start whose shell top-level collection was read back
 * this way stayed on its splash).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionRefreshTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void refreshOfAShellReadBackFromItsTable() throws Exception {
        CollectionActivity activity = StartApp.launch();
        ContentServer.waitFor(() -> !StartApp.find(activity.getWindow().getDecorView(), CardView.class).isEmpty());
        File nested = new File(server.getRoot(), "views/nested.json");
        // The file's version must match the "version=2" in the shell's href.
        Files.write(nested.toPath(), new String(Files.readAllBytes(nested.toPath()), StandardCharsets.UTF_8)
                .replace("\"version\": \"1\"", "\"version\": \"2\"").getBytes(StandardCharsets.UTF_8));
        CollectionDescriptor shell = new CollectionDescriptor();
        shell.selfHref = "/publication/sample-project/view/nested;version=2";
        shell.entityId = shell.name = "nested";
        shell.isShell = true;
        // persist writes the shell to its table, which is what the query below reads back.
        MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class).getOrCreateCollection(shell).persist();

        // Without this the query would return the cached object, and the table read would never be
        // tested.
        Collection.getDao().clearObjectCache();
        // Collections are keyed by their self href, version included.
        Collection read = Collection.getDao().queryForId(shell.selfHref);
        assertTrue(read.isShell());
        EntityRefreshOperation refresh = read.refresh();
        refresh.waitForCompletion();
        assertEquals(OperationState.COMPLETED, refresh.getState());
        // Two viewable elements means the delivered elements page was added to the chunk read back
        // with the shell.
        assertEquals(2, read.getLeadingChunk().getViewableElements().size());
    }
}
