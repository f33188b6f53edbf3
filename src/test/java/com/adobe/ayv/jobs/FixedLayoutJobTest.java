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

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the Fixed Layout card opens the article; its tile and its image, multistate and button
 * overlays are drawn, and a tap on the multistate shows its next state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FixedLayoutJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void tilesAndOverlaysDrawnAndTapChangesState() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> card(root, "Fixed Layout") != null);
        card(root, "Fixed Layout").performClick();
        // tile, photo, both slides and both button faces: every bitmap drawn
        ContentServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<AssetView> assets = StartApp.find(root, AssetView.class);
            return assets.size() >= 4 && assets.stream().allMatch(a -> a.getBitmap() != null)
                    && !StartApp.find(root, ButtonOverlayView.class).isEmpty();
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the cover fades out
        StartApp.save(root, "target/fixed.png");
        assertEquals(1, StartApp.find(root, ImageOverlayView.class).stream().filter(v -> "photo".equals(v.getData().id)).count());

        MultiStateOverlayView slides = StartApp.find(root, MultiStateOverlayView.class).get(0);
        assertEquals("first", slides.getCurrentStateName());
        tap(activity, slides);
        assertEquals("second", slides.getCurrentStateName());
    }

    /** A finger down and up at the view's centre, through the activity's gesture detector. */
    static void tap(Activity activity, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CardView card(View root, String title) {
        for (CardView card : StartApp.find(root, CardView.class)) {
            if (title.contentEquals(card.getContentDescription())) {
                return card;
            }
        }
        return null;
    }
}
