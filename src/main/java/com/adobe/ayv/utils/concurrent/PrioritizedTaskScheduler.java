/*
 * Waiting tasks sit in a priority queue, with a map from each task to its queue entry for lookup
 * and a set of running tasks that enforces the limit; one lock guards all three. schedule and
 * every finishing task call dispatch. dispatch moves entries from the queue to the running set
 * under the lock and hands them to the executor outside it. A wrapper runnable removes the task
 * from the running set when it ends, even by exception, and dispatches again to fill the freed
 * slot.
 */
package com.adobe.ayv.utils.concurrent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RunnableFuture;

/**
 * Runs future tasks on an executor, at most maxConcurrent at a time, highest priority first.
 * <p>
 * Priorities are compared with compareTo: the greater one runs first, a null priority runs before
 * any other, and equal priorities run in the order they were scheduled. Scheduling a task that is
 * still queued again only changes its priority. A task cancelled while queued is skipped.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>, T extends RunnableFuture<?>> {

    private final Executor _executor;
    private final int _maxConcurrent;

    private final Object _lock = new Object();
    private final PriorityQueue<QueuedTask> _queue = new PriorityQueue<QueuedTask>();
    /**
     * Lets schedule find a queued entry to change its priority; it must always hold exactly the
     * tasks that are in _queue.
     */
    private final Map<T, QueuedTask> _queuedTasks = new HashMap<T, QueuedTask>();
    private final Set<T> _runningTasks = new HashSet<T>();
    /**
     * Grows with each newly queued task and breaks ties between equal priorities. A rescheduled
     * task keeps its first number, so changing its priority keeps its place among equals.
     */
    private long _sequence = 0;

    /**
     * The executor is only used when a task starts, so it may still be null here.
     */
    public PrioritizedTaskScheduler(Executor executor, int maxConcurrent) {
        _executor = executor;
        _maxConcurrent = maxConcurrent;
    }

    /**
     * Queues the task with the given priority (or gives a queued task this new priority) and
     * starts tasks while slots are free. Tasks that are done or already running are left alone.
     */
    public void schedule(T task, P priority) {
        synchronized (_lock) {
            // A running task is not queued again, so scheduling it while it runs does nothing, not
            // even a later rerun.
            if (!task.isDone() && !_runningTasks.contains(task)) {
                QueuedTask old = _queuedTasks.remove(task);
                if (old != null) {
                    // A PriorityQueue cannot re-sort an entry whose key changed, so the old entry
                    // is removed and a new one inserted.
                    _queue.remove(old);
                }
                QueuedTask queued = new QueuedTask(task, priority, (old != null) ? old.sequence : _sequence++);
                _queue.add(queued);
                _queuedTasks.put(task, queued);
            }
        }
        // dispatch runs outside the lock and takes it again itself; it also starts waiting tasks
        // whenever a slot is free.
        dispatch();
    }

    /**
     * Cancels and drops every queued task. Tasks already running finish.
     */
    public void cancelAll() {
        Set<T> cancelled;
        synchronized (_lock) {
            // The tasks are copied under the lock and cancelled after it is released, so cancel
            // callbacks never run while the lock is held.
            cancelled = new HashSet<T>(_queuedTasks.keySet());
            _queue.clear();
            _queuedTasks.clear();
        }
        for (T task : cancelled) {
            task.cancel(false);
        }
    }

    private void dispatch() {
        while (true) {
            final T task;
            synchronized (_lock) {
                // With maxConcurrent at 0 or below this is always true, so nothing ever starts.
                if (_runningTasks.size() >= _maxConcurrent) {
                    return;
                }
                QueuedTask next = _queue.poll();
                // Tasks cancelled while they waited are dropped.
                while (next != null && next.task.isDone()) {
                    _queuedTasks.remove(next.task);
                    next = _queue.poll();
                }
                if (next == null) {
                    return;
                }
                _queuedTasks.remove(next.task);
                task = next.task;
                // The task is marked running under the lock before execute, so a concurrent
                // dispatch can neither start it twice nor exceed the limit; the loop then keeps
                // starting tasks until no slot or no queued task is left.
                _runningTasks.add(task);
            }

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        synchronized (_lock) {
                            _runningTasks.remove(task);
                        }
                        // Dispatching again from the worker thread fills the freed slot with the
                        // next queued task.
                        dispatch();
                    }
                }
            });
        }
    }

    private class QueuedTask implements Comparable<QueuedTask> {
        final T task;
        final P priority;
        final long sequence;

        QueuedTask(T task, P priority, long sequence) {
            this.task = task;
            this.priority = priority;
            this.sequence = sequence;
        }

        /**
         * Orders the queue head first: null priority, then greater priority, then earlier
         * scheduling.
         */
        @Override
        public int compareTo(QueuedTask other) {
            int compare;
            if (priority == null || other.priority == null) {
                // Gives -1 when only this priority is null, so this entry sorts first; 1 when only
                // the other one is null; and 0 when both are null, leaving the order to the
                // sequence.
                compare = (priority == null ? 0 : 1) - (other.priority == null ? 0 : 1);
            } else {
                // The arguments are reversed so that a greater priority sorts earlier in the
                // min-first PriorityQueue; with priorities 5 and 2, the 5 is at the head.
                compare = other.priority.compareTo(priority);
            }
            // Long.compare on the sequence keeps equal priorities first in, first out.
            return (compare != 0) ? compare : Long.compare(sequence, other.sequence);
        }
    }
}
