/*
 * Both tests hand tasks to a ManualExecutor that only queues them, so nothing runs until runAll()
 * and the tests can count what the scheduler has released. The first test drives a
 * PrioritizedTaskScheduler with a single slot through priorities, re-scheduling and cancellation.
 * The second gives TaskScheduler a last-in-first-out queue and two slots, and checks that pausing
 * holds tasks back while resuming releases up to the limit.
 */
package com.adobe.ayv.utils.concurrent;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;

public class TaskSchedulerTest {

    /** Holds handed-out runnables until the test runs them, so the order is deterministic. */
    private static class ManualExecutor implements java.util.concurrent.Executor {
        /**
         * Left open to the tests so they can count how many tasks the scheduler has handed out.
         */
        final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();

        @Override
        public void execute(Runnable runnable) {
            pending.add(runnable);
        }

        void runAll() {
            while (!pending.isEmpty()) {
                // The loop re-checks the queue after every run, so tasks the scheduler hands out
                // when an earlier one finishes also run in the same call.
                pending.poll().run();
            }
        }
    }

    /**
     * A FutureTask lets the scheduler see cancellation; its result is always null.
     */
    private static FutureTask<Void> task(final List<String> log, final String name) {
        return new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                log.add(name);
            }
        }, null);
    }

    @Test
    public void prioritizedOrder() {
        List<String> log = new ArrayList<String>();
        ManualExecutor executor = new ManualExecutor();
        PrioritizedTaskScheduler<Integer, FutureTask<Void>> scheduler = new PrioritizedTaskScheduler<Integer, FutureTask<Void>>(executor, 1);

        scheduler.schedule(task(log, "first"), 0); // takes the only slot at once
        FutureTask<Void> a = task(log, "a");
        FutureTask<Void> b = task(log, "b");
        FutureTask<Void> e = task(log, "e");
        scheduler.schedule(a, 1);
        scheduler.schedule(b, 3);
        scheduler.schedule(task(log, "c"), 3);
        scheduler.schedule(task(log, "d"), null);
        scheduler.schedule(e, 2);
        scheduler.schedule(task(log, "f"), 1);
        scheduler.schedule(a, 5); // raised while queued
        scheduler.schedule(b, 3); // re-scheduled: keeps its place before c
        e.cancel(false);          // cancelled while queued: skipped
        // Only "first" has been handed out; the other six wait behind the single slot.
        assertEquals(1, executor.pending.size());

        executor.runAll();
        // "first" had the slot already; then d with a null priority goes ahead of every number,
        // then a at 5, b and c at 3 in scheduling order, skipped e, and f at 1.
        assertEquals("[first, d, a, b, c, f]", log.toString());
    }

    @Test
    public void queueOrderConcurrencyAndPause() {
        final List<String> log = new ArrayList<String>();
        ManualExecutor executor = new ManualExecutor();
        // Last in, first out: the scheduler must follow the queue's order.
        final ArrayDeque<Runnable> stack = new ArrayDeque<Runnable>();
        TaskQueue<Runnable> queue = new TaskQueue<Runnable>() {
            // push puts each task on top, so poll returns the newest first.
            public boolean add(Runnable task) { stack.push(task); return true; }
            public void clear() { stack.clear(); }
            public Runnable poll() { return stack.poll(); }
        };
        // Allows two running tasks at once.
        TaskScheduler<Runnable> scheduler = new TaskScheduler<Runnable>(executor, queue, 2);
        scheduler.pause();
        for (String name : new String[] { "1", "2", "3" }) {
            scheduler.schedule(task(log, name));
        }
        // While paused, scheduling only fills the queue.
        assertEquals(0, executor.pending.size());
        scheduler.resume();
        // Resuming releases the two newest, 3 and 2; when 3 finishes, 1 is handed out after 2,
        // giving [3, 2, 1].
        assertEquals(2, executor.pending.size());
        assertEquals(2, scheduler.getRunningTasks().size());
        executor.runAll();
        assertEquals("[3, 2, 1]", log.toString());
        assertEquals(0, scheduler.getRunningTasks().size());
    }
}
