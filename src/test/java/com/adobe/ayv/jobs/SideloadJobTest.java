/*
 * Checks the sideload path from start to finish against the content rule's server. A folder named
 * "fixed" is placed in device storage as a symbolic link to the server's article directory, and
 * the manifest the server generates is written into it. The test then starts the app, opens the
 * test screen from the drawer and drives its folder browser. It asserts that the chosen path
 * travels in the "sideload_dir" extra and waits until a collection built from that intent renders
 * the article with its overlays. Each started activity is built by hand from the intent recorded
 * by its predecessor.
 */
package com.adobe.ayv.jobs;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.drawer.DrawerMenuItem;
import com.adobe.ayv.collectionview.view.ArticleView;
import com.adobe.ayv.content.overlays.ButtonOverlayView;
import com.adobe.ayv.content.overlays.ImageOverlayView;
import com.adobe.ayv.placeholder.TestActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the test screen opens; its folder browser opens a sideloaded article folder as a collection showing the article. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideloadJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void sideloadFromTestScreen() throws Exception {
        // the sample's fixed-layout article folder, with the manifest the server makes for it, on the device storage
        File folder = new File(Environment.getExternalStorageDirectory(), "fixed");
        // A link is used rather than a copy, so the article files are the server's own.
        // createSymbolicLink throws if "fixed" already exists, so storage must start empty for
        // each run.
        Files.createSymbolicLink(folder.toPath(), new File(server.getRoot(), "articles/fixed").toPath());
        // The path "fixed" resolves through the link, so the manifest is written into the server's
        // articles/fixed directory. Files.copy throws if a manifest.xml is already there.
        try (InputStream manifest = new URL("http://localhost:8642/publication/sample-project/article/fixed/manifest.xml").openStream()) {
            Files.copy(manifest, new File(folder, "manifest.xml").toPath());
        }

        CollectionActivity main = StartApp.launch();
        // Cards on the first screen mean start-up loading is over before the drawer is used.
        ContentServer.waitFor(() -> !StartApp.find(main.getWindow().getDecorView(), CardView.class).isEmpty());
        // Under Robolectric this only records the start intent, which is why the test builds
        // TestActivity itself from that intent.
        main.onDrawerItemSelected(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        View root = test.getWindow().getDecorView();

        button(root, "Open a folder").performClick();
        // The browser's own button appears only once the directory list is shown, and button()
        // returns null until then.
        ContentServer.waitFor(() -> button(root, "Open this folder") != null);
        // This assumes the first ListView under the decor view is the directory list.
        ListView dirs = StartApp.find(root, ListView.class).get(0);
        for (int i = 0; i < dirs.getCount(); i++) {
            // Items are compared as strings, so a list without a "fixed" entry clicks nothing and
            // the sideload_dir assertion below fails.
            if ("fixed".equals(dirs.getItemAtPosition(i))) {
                // The position also serves as the row id here.
                dirs.performItemClick(null, i, i);
            }
        }
        button(root, "Open this folder").performClick();
        intent = shadowOf(test).getNextStartedActivity();
        assertEquals(folder.getAbsolutePath(), intent.getStringExtra("sideload_dir"));

        CollectionActivity sideloaded = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        View shown = sideloaded.getWindow().getDecorView();
        // The overlay views appear only after the page itself has loaded, so this waits for real
        // content and not merely for an empty article view.
        ContentServer.waitFor(() -> !StartApp.find(shown, ArticleView.class).isEmpty()
                && !StartApp.find(shown, ImageOverlayView.class).isEmpty() // the page's overlays
                && !StartApp.find(shown, ButtonOverlayView.class).isEmpty());
        StartApp.save(shown, "target/sideload.png");
    }

    /** The shown button with the given label. */
    private static Button button(View root, String text) {
        // Returns the first button whose label matches exactly, or null if none does.
        // contentEquals accepts any CharSequence label, styled text included.
        for (Button button : StartApp.find(root, Button.class)) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }
}
