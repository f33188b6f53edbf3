/*
 * Writes a publication whose top view lists two child views, launches the collection screen, then
 * follows one navto link and two Back requests, checking the element in focus after each step. The
 * first Back goes through the activity's key handling and must be consumed. The second calls
 * handleBackNavigation directly, must return false and leaves focus where it was.
 */
package com.adobe.ayv.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.CollectionFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A navto link inside the top level collection pushes the element left behind; Back returns to
 * it, and with an empty back stack the navigation controller leaves Back to the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBackStackTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void backReturnsToTheElementLeft() throws Exception {
        // topLevelContent points at t6top, which lists view/home before view/nested, so home takes
        // focus first.
        Files.write(new File(server.getRoot(), "publication.json").toPath(),
                "{\"name\": \"sample-project\", \"version\": \"1\", \"title\": \"T\", \"topLevelContent\": \"t6top\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(server.getRoot(), "views/t6top.json").toPath(),
                ("{\"version\": \"1\", \"title\": \"Top\", \"openTo\": \"contentView\", \"layout\": \"grid\","
                        + " \"elements\": [\"view/home\", \"view/nested\"]}").getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // The fragment is looked up by the tag the activity adds it under; any other tag would
        // return null here.
        CollectionFragment fragment = (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag");
        // The wait ends only when the context exists and the scroll position reports both elements
        // as viewable, so navigation is tried on a loaded collection.
        ContentServer.waitFor(() -> fragment.getCollectionContext() != null
                && fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getViewableElements().size() == 2);
        CollectionContext context = fragment.getCollectionContext();
        NavigationController navigation = context.getNavigationController();
        assertEquals("home", focusName(context));

        // For a link to an element of this collection, handleNavToUri returns true and moves focus
        // there.
        assertTrue(navigation.handleNavToUri(Uri.parse("navto://view/nested")));
        assertEquals("nested", focusName(context));

        // Back (the key) pops "home" and consumes the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("home", focusName(context));

        // The back stack is empty now.
        assertFalse(navigation.handleBackNavigation());
        // The refused Back leaves focus on home.
        assertEquals("home", focusName(context));
    }

    private static String focusName(CollectionContext context) {
        return context.getCollectionElementInFocus().getContentElement().getName();
    }
}
