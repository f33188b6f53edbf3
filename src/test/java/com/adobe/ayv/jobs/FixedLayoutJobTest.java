/*
 * Edits the served Fixed Layout article before launch: the tile shrinks to 300×450, slide1 moves
 * and narrows, and a scrollable frame holding a tall image is added. It then opens the article and
 * waits until every asset view has its bitmap and a button overlay exists. It checks the scaled
 * sizes and positions of the overlays, then taps the multistate overlay and checks that it moved
 * to its next state. tap and card are static so other tests can use them.
 */
package com.adobe.ayv.jobs;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.content.AssetView;
import com.adobe.ayv.content.overlays.ButtonOverlayView;
import com.adobe.ayv.content.overlays.ImageOverlayView;
import com.adobe.ayv.content.overlays.MultiStateOverlayView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the Fixed Layout card opens the article; its tile and its image, multistate and button
 * overlays are drawn, and a tap on the multistate shows its next state. The tile is made 300 wide,
 * so the article is scaled by 320/300, and the overlays in a state and in a scrollable frame are too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void tilesAndOverlaysDrawnAndTapChangesState() throws Exception {
        // The XML is rewritten on the server's disk before the app starts, so the manifest and the
        // article files the app fetches already have the changes.
        Path xml = server.getRoot().toPath().resolve("articles/fixed/Article.xml");
        Files.write(xml, new String(Files.readAllBytes(xml), StandardCharsets.UTF_8)
                .replace("width=\"320\" height=\"480\"", "width=\"300\" height=\"450\"")
                .replace("id=\"slide1\" x=\"0\" y=\"0\" width=\"120\"", "id=\"slide1\" x=\"60\" y=\"0\" width=\"60\"")
                .replace("</tile>", "<overlay type=\"scrollableframe\" id=\"frame\" x=\"160\" y=\"300\" width=\"140\" height=\"100\">"
                        + "<overlay type=\"image\" id=\"long\" x=\"0\" y=\"0\" width=\"140\" height=\"300\">"
                        + "<asset href=\"img/photo.png\" width=\"96\" height=\"64\"/></overlay></overlay></tile>")
                .getBytes(StandardCharsets.UTF_8));
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> card(root, "Fixed Layout") != null);
        card(root, "Fixed Layout").performClick();
        // tile, photo, both slides and both button faces: every bitmap drawn
        ContentServer.waitFor(() -> {
            // Each poll advances the main looper 100 ms so decoding and layout can progress
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<AssetView> assets = StartApp.find(root, AssetView.class);
            return assets.size() >= 4 && assets.stream().allMatch(a -> a.getBitmap() != null)
                    && !StartApp.find(root, ButtonOverlayView.class).isEmpty();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the cover fades out
        StartApp.save(root, "target/fixed.png");
        // Exactly one image overlay has id photo; the added overlay "long" uses the same asset but
        // must appear as a separate view.
        assertEquals(1, StartApp.find(root, ImageOverlayView.class).stream().filter(v -> "photo".equals(v.getData().id)).count());
        View slide1 = image(root, "slide1");
        // With the article scaled by 320/300, slide1's width 60 becomes 64 and its x of 60 puts
        // its left edge at 64.
        assertEquals("64 85 at 64", slide1.getWidth() + " " + slide1.getHeight() + " at " + slide1.getLeft());
        View framed = image(root, "long");
        // The image is 140×300. Scaled by 320/300, the width 140 gives 149 and the height 300
        // gives 320. Its parent must take the same size, taller than the frame itself, so the
        // frame has content to scroll.
        assertEquals("149 320 in 149 320", framed.getWidth() + " " + framed.getHeight() + " in "
                + ((View) framed.getParent()).getWidth() + " " + ((View) framed.getParent()).getHeight());

        MultiStateOverlayView slides = StartApp.find(root, MultiStateOverlayView.class).get(0);
        assertEquals("first", slides.getCurrentStateName());
        tap(activity, slides);
        assertEquals("second", slides.getCurrentStateName());
    }

    /** A finger down and up at the view's centre, through the activity's gesture detector. */
    static void tap(Activity activity, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Window coordinates of the view's centre, because events sent to the activity are located
        // in window coordinates.
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the work the gesture posted, so the state change has happened before the
        // caller's assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View image(View root, String id) {
        // Returns the first image overlay whose data id matches; get() throws if there is none.
        return StartApp.find(root, ImageOverlayView.class).stream().filter(v -> id.equals(v.getData().id)).findFirst().get();
    }

    static CardView card(View root, String title) {
        for (CardView card : StartApp.find(root, CardView.class)) {
            // contentEquals compares the text because getContentDescription returns a
            // CharSequence, not necessarily a String.
            if (title.contentEquals(card.getContentDescription())) {
                return card;
            }
        }
        return null;
    }
}
