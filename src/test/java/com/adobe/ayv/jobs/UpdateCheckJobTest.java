/*
 * Checks update detection and reload. Once the first screen shows cards, bump rewrites server
 * files to version 2 and renames the home page. A pause and resume then makes the activity check
 * again. The test waits for the pill and for the publication or drawer collection to report
 * canUpdate. It taps the pill, builds the relaunch intent it recorded and waits for the new title.
 * bump works on the content rule's server root, so the changes affect only this test's server.
 */
package com.adobe.ayv.jobs;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.browseview.view.UpdatePill;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.CollectionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: a newer version of the collections on the server shows the update pill when the app
 * resumes; tapping it relaunches the app at the top-level content, which shows the new version.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCheckJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void newerVersionShowsPillAndTapReloads() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(root, CardView.class).isEmpty());
        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());

        // Passing empty strings to String.replace leaves the text alone, so only the version
        // changes.
        bump("views/top.json", "", "");
        // The new title is what proves, after the relaunch, that version 2 was loaded.
        bump("views/home.json", "\"title\": \"Home\"", "\"title\": \"Latest Issue\"");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The pause and resume stand in for the app returning to the foreground, which is when the
        // check runs.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        // The pill also shows for the home page's own newer version, and then its tap only updates
        // that page; the relaunch is for the publication's or top-level collection's, so wait for it.
        final CollectionContext context = ((CollectionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_tag")).getCollectionContext();
        ContentServer.waitFor(() -> !StartApp.find(root, UpdatePill.class).isEmpty()
                && (context.getPublication().canUpdate() || context.getDrawerCollection().canUpdate()));
        StartApp.save(root, "target/update-pill.png");

        // The pill was found above, so get(0) here does not fail.
        StartApp.find(root, UpdatePill.class).get(0).performClick();
        ContentServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        // The load_at extra shows that the relaunch carries a load position.
        assertNotNull(relaunch.getSerializableExtra("load_at"));
        // The recorded intent is not started automatically, so the reloaded activity is built from
        // it here.
        final CollectionActivity reloaded = Robolectric.buildActivity(CollectionActivity.class, relaunch).setup().get();
        final View newRoot = reloaded.getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(newRoot, CardView.class).isEmpty()
                && "Latest Issue".equals(String.valueOf(reloaded.getSupportActionBar().getTitle())));
        StartApp.save(newRoot, "target/update-reloaded.png");
    }

    /** Raises the entity file's version (the file is rewritten, so it is also modified later). */
    private void bump(String path, String from, String to) throws Exception {
        File file = new File(server.getRoot(), path);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Only the exact text "version": "1" with one space is replaced. A file written as
        // "version":"1" would keep its version, and the update would never be seen.
        Files.write(file.toPath(), json.replace("\"version\": \"1\"", "\"version\": \"2\"").replace(from, to)
                .getBytes(StandardCharsets.UTF_8));
    }
}
