package com.adobe.ayv.utils.concurrent;

/**
 * The queue a TaskScheduler takes its tasks from. The implementation decides the order in which
 * poll hands them out.
 */
public interface TaskQueue<T> {

    /**
     * Queues a task. Returns true if it was taken.
     */
    boolean add(T task);

    /**
     * Drops every queued task.
     */
    void clear();

    /**
     * Removes and returns the next task to run, or null when none is waiting.
     */
    T poll();
}
