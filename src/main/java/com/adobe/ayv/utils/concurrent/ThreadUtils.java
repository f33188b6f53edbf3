/*
 * Gives the app one way onto the main thread: a Handler bound to the main Looper either runs work
 * at once when already there or queues it, with delayed, deduplicated and cancellable posts, and a
 * static factory names background threads.
 */
package com.adobe.ayv.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs work on the main (UI) thread through one Handler on the main Looper, and names background
 * threads.
 */
@Singleton
public class ThreadUtils {

    private final Handler _mainHandler;

    @Inject
    public ThreadUtils() {
        // Binding to Looper.getMainLooper() rather than the constructing thread's looper makes
        // posts land on the main thread wherever the singleton is built.
        _mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A factory whose threads are called "prefix-1", "prefix-2", ... They are daemon threads, so
     * idle pools never keep the process alive.
     */
    public static ThreadFactory getNamedThreadFactory(final String prefix) {
        return new ThreadFactory() {
            // Each factory has its own counter, so numbering starts at 1 per prefix, and
            // incrementAndGet keeps names unique when a pool creates threads concurrently.
            private final AtomicInteger _count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + _count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public boolean isMainThread() {
        // True only on the thread that owns the main Looper; a thread without a looper gets null
        // here and so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the runnable now when called on the main thread, otherwise posts it there.
     */
    public void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            _mainHandler.post(runnable);
        }
    }

    /**
     * Posts the runnable to the main thread after delayMs, even when called on it. With
     * replaceExisting, pending posts of the same runnable are dropped first, so it runs once.
     */
    public void postOnUiThread(Runnable runnable, long delayMs, boolean replaceExisting) {
        if (replaceExisting) {
            _mainHandler.removeCallbacks(runnable);
        }
        _mainHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Drops every pending post of the runnable.
     */
    public void removeUiThreadRunnable(Runnable runnable) {
        _mainHandler.removeCallbacks(runnable);
    }
}
