/*
 * Passes every execute call to one cached thread pool whose threads are named through ThreadUtils,
 * giving all injected callers the same Executor.
 */
package com.adobe.ayv.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's shared pool for background work (operations, downloads, parsing).
 * <p>
 * The pool grows as needed: many tasks block while they wait for others that run on this same
 * executor (a download task waits for its operation), so a fixed size could stall. Idle threads
 * end after a minute.
 */
@Singleton
public class BackgroundExecutor implements Executor {

    private final ExecutorService _executor = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

    @Inject
    public BackgroundExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        // A cached pool never queues: an idle thread takes the task, or a new thread is started
        // for it.
        _executor.execute(runnable);
    }
}
