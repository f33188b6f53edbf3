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
import java.nio.file.Path;
import java.util.stream.Stream;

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
        File folder = new File(Environment.getExternalStorageDirectory(), "fixed");
        copy(new File(server.getRoot(), "articles/fixed").toPath(), folder.toPath());
        try (InputStream manifest = new URL("http://localhost:8642/publication/sample-project/article/fixed/manifest.xml").openStream()) {
            Files.copy(manifest, new File(folder, "manifest.xml").toPath()); // the article folder as the server holds it
        }

        CollectionActivity main = StartApp.launch();
        ContentServer.waitFor(() -> !StartApp.find(main.getWindow().getDecorView(), CardView.class).isEmpty());
        main.onDrawerItemSelected(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        TestActivity test = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        View root = test.getWindow().getDecorView();

        button(root, "Open a folder").performClick();
        ContentServer.waitFor(() -> button(root, "Open this folder") != null);
        ListView dirs = StartApp.find(root, ListView.class).get(0);
        for (int i = 0; i < dirs.getCount(); i++) {
            if ("fixed".equals(dirs.getItemAtPosition(i))) {
                dirs.performItemClick(null, i, i);
            }
        }
        button(root, "Open this folder").performClick();
        intent = shadowOf(test).getNextStartedActivity();
        assertEquals(folder.getAbsolutePath(), intent.getStringExtra("sideload_dir"));

        org.robolectric.shadows.ShadowLog.stream = System.out;
        CollectionActivity sideloaded = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        View shown = sideloaded.getWindow().getDecorView();
        try {
            ContentServer.waitFor(() -> !StartApp.find(shown, ArticleView.class).isEmpty());
            long until = System.currentTimeMillis() + 5000;
            ContentServer.waitFor(() -> System.currentTimeMillis() > until);
            dump(shown, "");
        } finally {
            StartApp.save(shown, "target/sideload.png");
        }
    }

    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + " " + v.getLeft() + "," + v.getTop() + "," + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    private static Button button(View root, String text) {
        for (Button button : StartApp.find(root, Button.class)) {
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
