/*
 * Robolectric test that launches CollectionActivity with the launcher's MAIN/LAUNCHER intent,
 * waits for a shown CardView while ContentServer serves content, then draws the decor view to a
 * PNG. The helpers launch, find and save are static so other tests can reuse them. Native graphics
 * mode lets draw produce real pixels.
 */
package com.adobe.ayv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app as a phone would (the Application from the manifest, then the
 * launcher activity) against the stand-in content server until the first collection's cards show,
 * then saves target/start.png. Its static helpers serve the job tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void start() throws Exception {
        final CollectionActivity activity = launch();
        ContentServer.waitFor(() -> !find(activity.getWindow().getDecorView(), CardView.class).isEmpty());
        save(activity.getWindow().getDecorView(), "target/start.png");
    }

    /** Starts the launcher activity as the launcher does. */
    public static CollectionActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the activity through create, start, resume and visible, so it comes back
        // with a laid-out window.
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    /** The shown views of the given class under root. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isShown is checked for each view, yet the walk still descends into hidden groups; their
        // children are not shown either, so they add nothing.
        if (root.isShown() && type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Draws the view into a PNG file. */
    public static void save(View root, String path) throws Exception {
        // The view must be laid out first: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
