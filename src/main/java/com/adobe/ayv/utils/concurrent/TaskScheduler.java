/*
 * Keeps at most _maxConcurrent tasks from a TaskQueue running on an Executor. schedule, resume and
 * clearRunningTasks each end in dispatch, and every finished task calls dispatch again from its
 * executor thread, so freed slots are refilled without any driver loop. _runningTasks,
 * _claimedSlots and _isPaused are shared state guarded by _lock, while the queue and the executor
 * are always called with the lock released.
 */
package com.adobe.ayv.utils.concurrent;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Runs the tasks of a TaskQueue on an executor, at most maxConcurrent at a time. The queue decides
 * the order: whenever a slot is free and the scheduler is not paused, the next task comes from
 * queue.poll().
 * <p>
 * The queue is called without this scheduler's lock held, so a queue may itself be synchronized
 * and call back into the scheduler without deadlock.
 */
public class TaskScheduler<T extends Runnable> {

    private final Executor _executor;
    private final TaskQueue<T> _queue;
    private final int _maxConcurrent;

    private final Object _lock = new Object();
    /**
     * Tasks are keyed by their equals and hashCode, so an equal task already in the set adds no
     * entry, and a removal drops that single entry.
     */
    private final Set<T> _runningTasks = new HashSet<T>();
    /**
     * Slots claimed by a dispatch pass that is polling the queue outside the lock.
     */
    private int _claimedSlots = 0;
    private boolean _isPaused = false;

    public TaskScheduler(Executor executor, TaskQueue<T> queue, int maxConcurrent) {
        _executor = executor;
        _queue = queue;
        _maxConcurrent = maxConcurrent;
    }

    /**
     * Hands the task to the queue and starts queued tasks while slots are free.
     */
    public void schedule(T task) {
        _queue.add(task);
        dispatch();
    }

    /**
     * Stops handing out queued tasks. Running tasks go on.
     */
    public void pause() {
        synchronized (_lock) {
            _isPaused = true;
        }
    }

    /**
     * Starts handing out queued tasks again.
     */
    public void resume() {
        synchronized (_lock) {
            _isPaused = false;
        }
        dispatch();
    }

    /**
     * A snapshot of the tasks started and not yet finished (or cleared).
     */
    public Set<T> getRunningTasks() {
        synchronized (_lock) {
            return new HashSet<T>(_runningTasks);
        }
    }

    /**
     * Forgets the running tasks, which frees their slots; the tasks themselves are not stopped.
     * New tasks start here only if the scheduler is not paused.
     */
    public void clearRunningTasks() {
        synchronized (_lock) {
            _runningTasks.clear();
        }
        dispatch();
    }

    private void dispatch() {
        while (true) {
            synchronized (_lock) {
                // Counting claimed slots keeps two concurrent passes from both seeing the same
                // free slot while each polls outside the lock; with maxConcurrent 2, one task
                // running and one slot claimed, a third pass returns here.
                if (_isPaused || _runningTasks.size() + _claimedSlots >= _maxConcurrent) {
                    return;
                }
                _claimedSlots++;
            }

            // A task polled here is run even if pause() arrived meanwhile, so it is not lost.
            final T task = _queue.poll();

            synchronized (_lock) {
                // The claim is released before the null check, so an empty queue never leaves a
                // slot held.
                _claimedSlots--;
                if (task == null) {
                    return;
                }
                _runningTasks.add(task);
            }

            // execute runs outside the lock, and the loop then tries to fill the next free slot.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Removal and the follow-up dispatch sit in finally, so a task that throws
                        // still frees its slot and lets the next queued task start.
                        synchronized (_lock) {
                            _runningTasks.remove(task);
                        }
                        dispatch();
                    }
                }
            });
        }
    }
}
