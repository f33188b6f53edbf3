/*
 * Checks Operation's state machine using a minimal subclass and a thread-per-task executor.
 * TestOperation counts its runs, can throw a set failure, and with loop set keeps checking for
 * interruption until cancelled. ThreadExecutor keeps the last thread it started so a test can join
 * it before reading the state. The tests cover a refused second start or run, a failure kept with
 * its throwable, a cancel before start and a cancel while running. Each test makes a new
 * operation, while the executor field is shared within one test instance.
 */
package com.adobe.ayv.operation;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The operation state machine, without the graph (Robolectric only for android.util.Log). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationTest {

    /** Runs each task on a new thread and keeps the last one, to join it. */
    private static class ThreadExecutor implements Executor {
        /**
         * This is volatile because execute sets it and the test thread reads it to join.
         */
        volatile Thread thread;

        @Override
        public void execute(Runnable runnable) {
            thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Each start replaces thread, so join waits only for the latest task.
     */
    private final ThreadExecutor _threads = new ThreadExecutor();

    /** Counts its runs; throws _failure if set; with _started, loops until cancelled. */
    private static class TestOperation extends Operation<Void> {
        final AtomicInteger runs = new AtomicInteger();
        /**
         * The latch opens on the first run, so the test can wait until doWork is really active.
         */
        final CountDownLatch started = new CountDownLatch(1);
        Throwable failure;
        boolean loop;

        TestOperation(boolean cancelable) {
            super(false);
            // The cancelable flag decides whether cancel() succeeds, as the cancel tests show.
            _isCancelable = cancelable;
        }

        @Override
        protected void doWork() throws Throwable {
            runs.incrementAndGet();
            started.countDown();
            while (loop) {
                // After a cancel this throws, which ends the loop and so the run.
                checkForInterruption();
                Thread.sleep(5);
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Test
    public void doubleStart() throws Exception {
        TestOperation op = new TestOperation(false);
        op.start(_threads);
        try {
            op.start(_threads);
            fail("second start accepted");
        } catch (Operation.DoubleStartException expected) {
        }
        // The join waits up to 5 s for the single real run to finish.
        _threads.thread.join(5000);
        op.run(); // a run after start is refused, not executed
        // One run means neither the second start nor the direct run() executed doWork.
        assertEquals(1, op.runs.get());
        assertEquals(OperationState.COMPLETED, op.getState());
        assertNull(op.getThrowable());
    }

    @Test
    public void failureKeepsItsThrowable() throws Exception {
        TestOperation op = new TestOperation(true);
        IOException failure = new IOException("boom");
        op.failure = failure;
        // run() is called on the test thread here, so the state can be read straight after it.
        op.run();
        assertEquals(OperationState.FAILED, op.getState());
        assertSame(failure, op.getThrowable());
        assertTrue(op.isDone());
        // cancel() returns false after an end and the state stays FAILED.
        assertFalse(op.cancel()); // an ended operation stays as it ended
        assertEquals(OperationState.FAILED, op.getState());
    }

    @Test
    public void cancelBeforeStart() throws Exception {
        TestOperation notCancelable = new TestOperation(false);
        // A non-cancelable operation refuses a cancel and stays INITIALIZED.
        assertFalse(notCancelable.cancel());
        assertEquals(OperationState.INITIALIZED, notCancelable.getState());

        TestOperation op = new TestOperation(true);
        assertTrue(op.cancel());
        // An operation cancelled before it starts still uses the executor, but its work is
        // skipped: runs stays 0.
        op.start(_threads);
        _threads.thread.join(5000);
        assertEquals(0, op.runs.get());
        assertEquals(OperationState.CANCELLED, op.getState());
    }

    @Test
    public void cancelWhileRunning() throws Exception {
        TestOperation op = new TestOperation(true);
        op.loop = true;
        op.start(_threads);
        // Waiting on the latch means the cancel below arrives during doWork, not before it.
        assertTrue(op.started.await(5, TimeUnit.SECONDS));
        assertEquals(OperationState.ACTIVE, op.getState());
        assertTrue(op.cancel());
        _threads.thread.join(5000);
        // A live thread after a 5 s join would mean the loop ignored the cancel.
        assertFalse(_threads.thread.isAlive());
        // The CancellationException from checkForInterruption is not a failure.
        assertEquals(OperationState.CANCELLED, op.getState());
        assertNull(op.getThrowable());
    }
}
