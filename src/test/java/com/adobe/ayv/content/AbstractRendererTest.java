/*
 * Blocks render() on a latch so that cancel() lands while the render is running, then lets it
 * finish and waits for the executor to drain. The checks are that the future reports cancelled,
 * the pooled bitmap that render() made has no references left, and the pool holds it as free.
 */
package com.adobe.ayv.content;

import android.app.Application;
import android.graphics.Bitmap;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.image.BitmapPool;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.ayv.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A render that is cancelled while it runs (the view scrolled away or unloaded) hands its bitmap
 * back to the pool instead of dropping it with its reference still held.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AbstractRendererTest {

    @Test
    public void cancelDuringRenderReleasesTheRenderedBitmap() throws Exception {
        final BitmapPool pool = new BitmapPool();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch finish = new CountDownLatch(1);
        final AtomicReference<RefCountedBitmap> made = new AtomicReference<RefCountedBitmap>();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A single-thread executor runs one render at a time, and shutting it down later is how
        // the test waits for the render to end.
        AbstractRenderer renderer = new AbstractRenderer(new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(executor, 1)) {
            @Override
            public RefCountedBitmap render() {
                started.countDown();
                // The wait ignores interrupts, so cancel(true) cannot end render() early; the
                // bitmap is taken from the pool only after the cancellation.
                Uninterruptibles.awaitUninterruptibly(finish);
                made.set(pool.getBitmap(new Dimension(4, 4), Bitmap.Config.ARGB_8888, false));
                return made.get();
            }
        };

        ListenableFuture<RefCountedBitmap> future = renderer.requestRender(
                new LoadPriority(LoadPriority.ContentType.TILE_FOREGROUND, IContentLifecycle.LifecycleState.IN_VIEW, 0));
        // Cancelling only after render() has started makes this a cancellation of a running task,
        // not of a queued one.
        assertTrue(started.await(20, TimeUnit.SECONDS));
        renderer.cancel();
        finish.countDown();
        // Termination means the callable has returned, so its release step has run before the
        // counts are read.
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));

        assertTrue(future.isCancelled());
        // A count of zero and one free pooled bitmap show that the reference taken by render()
        // went back to the pool and was not lost.
        assertEquals(0, made.get().getRefCount());
        assertEquals(1, pool.getFreeCount());
    }
}
