/*
 * Wraps a subclass's blocking render() in one ListenableFutureTask, which requestRender hands to
 * the shared scheduler with the caller's priority. While that task is pending or running, every
 * request returns the same future. A finished or cancelled task is replaced on the next request.
 * cancel() detaches the current task under the lock and cancels it outside the lock. A flag and an
 * atomic slot shared by the task and its completion listener release the bitmap of a render that
 * was cancelled mid-run, at most once.
 */
package com.adobe.ayv.content;

import android.graphics.Rect;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.ayv.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base renderer: subclasses implement render(); this class wraps it in a task on the shared
 * scheduler, re-prioritises the task while it waits and cancels it on request.
 */
public abstract class AbstractRenderer implements IRenderer {
    /**
     * Scheduler that queues and runs the render tasks by LoadPriority; it is supplied by the
     * caller and may be shared between renderers.
     */
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _scheduler;
    /**
     * Current render task, guarded by this; it is null before the first request and after
     * cancel().
     */
    private ListenableFutureTask<RefCountedBitmap> _task = null;

    /**
     * Size given through setContentDeclaredSize, kept for subclasses; it stays null until a size
     * is set.
     */
    protected Dimension _declaredSize = null;

    protected AbstractRenderer(final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler) {
        _scheduler = scheduler;
    }

    @Override
    public abstract RefCountedBitmap render();

    @Override
    public ListenableFuture<RefCountedBitmap> requestRender(final LoadPriority priority) {
        final ListenableFutureTask<RefCountedBitmap> task;
        synchronized (this) {
            // A running or queued task is reused, so repeated requests share one future; only a
            // done task, including a cancelled one, is replaced.
            if (_task == null || _task.isDone()) {
                // A task cancelled while render() runs drops the bitmap that it returns, so the
                // later of the render and the cancellation releases it.
                final AtomicReference<RefCountedBitmap> rendered = new AtomicReference<RefCountedBitmap>();
                final AtomicBoolean cancelled = new AtomicBoolean(false);
                _task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                    @Override
                    public RefCountedBitmap call() throws Exception {
                        final RefCountedBitmap bitmap = render();
                        // The bitmap is stored before the flag is checked, and the listener sets
                        // the flag before it reads the slot, so at least one of the two sees both
                        // values.
                        rendered.set(bitmap);
                        if (cancelled.get()) {
                            releaseDropped(rendered);
                        }
                        return bitmap;
                    }
                });
                // The listener needs this exact task, because _task may already be nulled by
                // cancel() or replaced by the time the listener runs.
                final ListenableFutureTask<RefCountedBitmap> created = _task;
                created.addListener(new Runnable() {
                    @Override
                    public void run() {
                        if (created.isCancelled()) {
                            cancelled.set(true);
                            releaseDropped(rendered);
                        }
                    }
                }, MoreExecutors.directExecutor());
            }
            task = _task;
        }
        // A task still queued only gets the new priority.
        _scheduler.schedule(task, priority);
        return task;
    }

    @Override
    public void cancel() {
        final ListenableFutureTask<RefCountedBitmap> task;
        synchronized (this) {
            // Clearing the field under the lock makes the next requestRender build a fresh task
            // instead of returning the cancelled one.
            task = _task;
            _task = null;
        }
        if (task != null) {
            // Passing true may interrupt the thread inside render(); any bitmap it still returns
            // is released through the listener and the flag.
            task.cancel(true);
        }
    }

    private static void releaseDropped(final AtomicReference<RefCountedBitmap> rendered) {
        // getAndSet empties the slot, so when both the task and the listener get here, only the
        // first one calls release().
        final RefCountedBitmap dropped = rendered.getAndSet(null);
        if (dropped != null) {
            dropped.release();
        }
    }

    @Override
    public void release() {
        cancel();
    }

    @Override
    public synchronized void setContentDeclaredSize(final Dimension size) {
        _declaredSize = size;
    }

    @Override
    public boolean isScalable() {
        // Renderers based on this class draw the whole content and report that they cannot scale.
        return false;
    }

    /**
     * Whole-content renderers ignore the viewport.
     */
    @Override
    public void setViewport(final Rect viewport, final float scalingFactor) {
    }
}
