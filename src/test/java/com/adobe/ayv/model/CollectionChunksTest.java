/*
 * Checks how the chunks of a growing collection merge. The "more" view is written with five
 * articles, and a shell collection is made for it through the entity factory. The test refreshes
 * it, loads around "fixed" and then loads the next chunk, which gives two chunks. After "backpage"
 * is appended on the server, loading at "backpage" must extend the last chunk in place. Adding a
 * separate chunk would show "inside" twice. names turns the chunk list into nested name lists, so
 * whole layouts can be compared.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk.LoadMoreOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A chunk found after the collection grew, which starts at the last element of the last chunk,
 * merges with that chunk (it was compared with the chunk before, so both stayed and the shared
 * card showed twice).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionChunksTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void aNewChunkMergesWithTheLastChunkItOverlaps() throws Throwable {
        // The app is started and its first cards awaited so the application graph and database are
        // ready before the collection is used directly.
        CollectionActivity activity = StartApp.launch();
        ContentServer.waitFor(() -> !StartApp.find(activity.getWindow().getDecorView(), CardView.class).isEmpty());
        Path view = server.getRoot().toPath().resolve("views/more.json");
        String json = "{\"layout\": \"grid\", \"elements\": [\"article/first\", \"article/second\", \"article/members\", \"article/fixed\", \"article/inside\"]}";
        // The view file is overwritten, not edited, so its content here is exactly these five
        // elements with no version field.
        Files.write(view, json.getBytes(StandardCharsets.UTF_8));
        CollectionDescriptor shell = new CollectionDescriptor();
        shell.selfHref = "/publication/sample-project/view/more;version=1";
        // The entity ID and name must match the view's file name so that the refresh reads
        // views/more.json.
        shell.entityId = shell.name = "more";
        shell.isShell = true;
        Collection more = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class).getOrCreateCollection(shell);
        // The refresh turns the shell into a full collection before any elements are loaded.
        more.refresh().waitForCompletion();
        more.loadAtSync(find("fixed"));
        // getLast is the chunk from the find, so this loads what follows it.
        more.loadMoreElements(more.getChunks().getChunks().getLast(), LoadMoreOption.NEXT).waitForCompletion();
        // The find at "fixed" produced the chunk members, fixed, inside; loading NEXT gave first,
        // second ahead of it.
        assertEquals(Arrays.asList(Arrays.asList("first", "second"), Arrays.asList("members", "fixed", "inside")), names(more));
        // An article is added at the end: the last page now holds inside and backpage.
        Files.write(view, json.replace("]}", ", \"article/backpage\"]}").getBytes(StandardCharsets.UTF_8));
        // The new chunk starts at "inside", which is the last element of the current last chunk,
        // so it must merge with that chunk.
        more.loadAtSync(find("backpage"));
        assertEquals(Arrays.asList(Arrays.asList("first", "second"), Arrays.asList("members", "fixed", "inside", "backpage")), names(more));
    }

    private static LoadAt find(String article) {
        // The type, element kind, name and publication are what this find uses; every other
        // argument is left null or -1.
        return new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, -1, "article", article, null, "sample-project", null, null, null);
    }

    private static List<List<String>> names(Collection collection) {
        List<List<String>> chunks = new ArrayList<>();
        for (PagedChunk chunk : collection.getChunks().getChunks()) {
            List<String> names = new ArrayList<>();
            for (CollectionElement element : chunk.getElements()) {
                names.add(element.getContentElement().getName());
            }
            chunks.add(names);
        }
        return chunks;
    }
}
