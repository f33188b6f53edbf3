/*
 * Drives a fresh BitmapPool directly. getBitmap hands out ref-counted bitmaps and each release
 * lowers the count. The last release moves the bitmap to the pool's free list, which getFreeCount
 * and getInUseCount report. A later request reuses a free bitmap only on an exact match of size
 * and config. releaseResources drains the free list, and its flag decides what becomes of bitmaps
 * that are still held.
 */
package com.adobe.ayv.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.adobe.ayv.articlemodel.Dimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The pool's reuse of released bitmaps: the last release of a ref-counted bitmap hands it back,
 * a request of the same size and config gets that very bitmap again, any other size or config a
 * new one; draining recycles only free bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPoolTest {
    private static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;

    @Test
    public void lastReleaseReturnsBitmapAndSameSizeReusesIt() {
        BitmapPool pool = new BitmapPool();
        RefCountedBitmap first = pool.getBitmap(new Dimension(40, 30), ARGB, false);
        Bitmap bitmap = first.getBitmap();
        bitmap.eraseColor(Color.RED);

        // A second holder keeps the bitmap in use.
        first.retain();
        first.release();
        assertEquals(0, pool.getFreeCount());
        assertEquals(1, pool.getInUseCount());
        first.release();
        assertEquals(1, pool.getFreeCount());
        assertFalse(bitmap.isRecycled());
        try {
            // The count has already reached zero, so a further release must throw
            // IllegalStateException rather than add the bitmap to the free list twice.
            first.release();
            fail("a released bitmap cannot be released again");
        } catch (IllegalStateException expected) {
        }

        // Other sizes or configs do not take the free bitmap.
        assertNotSame(bitmap, pool.getBitmap(new Dimension(41, 30), ARGB, false).getBitmap());
        assertNotSame(bitmap, pool.getBitmap(new Dimension(40, 30), Bitmap.Config.RGB_565, false).getBitmap());
        // Neither the 41×30 request nor the RGB_565 one took the free 40×30 ARGB bitmap, so it is
        // still the only free one.
        assertEquals(1, pool.getFreeCount());

        // The same size does, cleared when asked.
        RefCountedBitmap again = pool.getBitmap(new Dimension(40, 30), ARGB, true);
        assertSame(bitmap, again.getBitmap());
        // Passing true clears the reused bitmap, so the red drawn before it was released reads
        // back as transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 5));
        assertEquals(0, pool.getFreeCount());
        assertEquals(1, again.getRefCount());
    }

    @Test
    public void releaseResourcesRecyclesFreeBitmapsOnly() {
        BitmapPool pool = new BitmapPool();
        RefCountedBitmap free = pool.getBitmap(new Dimension(20, 20), ARGB, false);
        RefCountedBitmap held = pool.getBitmap(new Dimension(20, 20), ARGB, false);
        free.release();

        // Only the released bitmap is free, so draining with false recycles it and leaves the held
        // one usable.
        pool.releaseResources(false);
        assertTrue(free.getBitmap().isRecycled());
        assertFalse(held.getBitmap().isRecycled());
        assertEquals(0, pool.getFreeCount());

        // Forgotten in-use bitmaps are recycled at their release, not pooled.
        pool.releaseResources(true);
        held.release();
        assertTrue(held.getBitmap().isRecycled());
        assertEquals(0, pool.getFreeCount());
    }

    @Test
    public void immutableDecodedBitmapIsRecycledNotPooled() {
        BitmapPool pool = new BitmapPool();
        Bitmap immutable = Bitmap.createBitmap(10, 10, ARGB).copy(ARGB, false);
        // The bitmap is immutable, so it could not be reused as a drawing target; its last release
        // recycles it instead of adding it to the free list.
        pool.refCountBitmap(immutable, null).release();
        assertTrue(immutable.isRecycled());
        assertEquals(0, pool.getFreeCount());
    }
}
