/*
 * Launches the app, taps the First Article card, then swipes the content pager forward and back,
 * checking each time which article sits in the viewport. assertArticleShown and swipe are static
 * so other tests can reuse them. swipe feeds raw touch events through the activity, then advances
 * the main looper frame by frame while drawing. This lets the pager's scroll animation finish
 * before the next check.
 */
package com.adobe.ayv.jobs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.content.HtmlAssetView;
import com.adobe.ayv.content.ScrollView2D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a tapped card opens its article in the content view, which pages articles horizontally;
 * swipes move to the next and previous article, whose WebView shows the downloaded index.html. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlesJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void openAndSwipe() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> !StartApp.find(root, CardView.class).isEmpty());
        for (CardView card : StartApp.find(root, CardView.class)) {
            // Cards are matched by content description, which must equal the article title.
            if ("First Article".equals(card.getContentDescription())) {
                card.performClick();
            }
        }
        assertArticleShown(activity, "First Article");
        // The finger moves from x 280 to 40, right to left, so the pager moves on to the second
        // article; the reverse swipe brings the first back.
        swipe(activity, 280, 40);
        assertArticleShown(activity, "Second Article");
        swipe(activity, 40, 280);
        assertArticleShown(activity, "First Article");
    }

    /** The article's web view fills the content view's viewport and loads index.html from disk. */
    static void assertArticleShown(CollectionActivity activity, String title) throws Exception {
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> {
            for (ScrollView2D pager : StartApp.find(root, ScrollView2D.class)) {
                for (HtmlAssetView web : StartApp.find(pager, HtmlAssetView.class)) {
                    // The web view's grandparent is its page inside the pager. That page's left
                    // edge equals the pager's scroll offset only when it is the page scrolled into
                    // view.
                    View page = (View) web.getParent().getParent();
                    if (title.equals(web.getContentDescription()) && page.getLeft() == pager.getScrollX()
                            && web.getUrl() != null) {
                        // The loaded URL must be a file URI. It maps to the local copy, which must
                        // be named index.html and exist on disk.
                        File index = new File(URI.create(web.getUrl()));
                        assertEquals("index.html", index.getName());
                        assertTrue(index.isFile());
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /** A horizontal finger swipe through the activity's touch path, then time for the scroll to settle. */
    static void swipe(CollectionActivity activity, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        // Five moves split the distance evenly, 10 ms apart. From 280 to 40 each step is 48 px,
        // reaching 232, 184, 136, 88 and 40, with the up event at 40 after 60 ms.
        for (int i = 1; i <= 5; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, 300, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 300, 0));
        // Robolectric draws no frames by itself: draw the screen each frame so the scroll animates.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms give the animation about a second to settle, with the screen drawn
        // after each.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
