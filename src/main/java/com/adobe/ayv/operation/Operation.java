/*
 * Runs one piece of work under a small state machine kept under _stateLock. start or run marks the
 * operation started once, and execute moves it to ACTIVE, runs doWork and onWorkDone, then ends it
 * COMPLETED or FAILED; every move goes through changeState, which wakes waiters and dispatches the
 * state signal outside the lock. finish runs once, after the operation has ended and execute has
 * returned, tells the owner and the OperationManager, then sets _removed, which a later
 * state-changing operation waiting in setOwner blocks on.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.ViewerExceptionCode;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.operation.exceptions.OperationException;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.util.EnumSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * A unit of work that runs doWork once, on an executor (start) or on the calling thread (run),
 * and reports its state and progress through signals.
 *
 * OperationFactory builds every operation the same way: construct, inject, postConstruct, then
 * setOwner. postConstruct gives the operation its id and signals. setOwner registers it with its
 * owner, which hands a state-changing operation the owner's ModificationKey (_key).
 *
 * States: INITIALIZED, then ACTIVE while doWork runs, then one of COMPLETED, FAILED or CANCELLED.
 * PAUSED may be entered from INITIALIZED or ACTIVE; doWork only stops at checkForInterruption.
 * Once an end state is reached and doWork has returned, the operation leaves its owner and the
 * OperationManager, and the removed signal fires.
 *
 * @param <T> the progress type, for example OperationProgress, or Void when none is reported
 */
public abstract class Operation<T> implements Runnable {

    /**
     * Thrown when an operation is started a second time.
     */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(final String message) {
            super(message);
        }
    }

    /**
     * The states cancel and setState may leave; no transition in this class starts from an ended
     * state.
     */
    private static final EnumSet<OperationState> NOT_DONE = EnumSet.of(OperationState.INITIALIZED, OperationState.PAUSED, OperationState.ACTIVE);

    /**
     * Injected; finish checks _operationManager for null, but postConstruct and start() need the
     * injected fields.
     */
    @Inject
    OperationManager _operationManager;
    @Inject
    BackgroundExecutor _defaultExecutor;
    @Inject
    SignalFactory _signalFactory;

    /**
     * Subclasses set these in their constructors; while false, cancel and pause return false
     * without changing the state.
     */
    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;
    /**
     * The owner's key, handed over when a state-changing operation registers with its owner.
     */
    protected ModificationKey _key = null;
    /**
     * Told of completion only while _registeredWithOwner is true.
     */
    OperationOwner _owner = null;

    private final boolean _isStateChanging;
    /**
     * volatile because getId and toString read it without the lock.
     */
    private volatile String _id = null;

    /**
     * Guards the fields below; waiters (waitForCompletion, checkForInterruption, a later
     * operation waiting for this one to leave its owner) wait on it.
     */
    private final Object _stateLock = new Object();
    /**
     * Written only inside changeState under the lock, and read without it by getState, isDone and
     * isActive.
     */
    private volatile OperationState _state = OperationState.INITIALIZED;
    /**
     * Kept once set: a later change with a null throwable does not clear it.
     */
    private Throwable _throwable = null;
    private boolean _started = false;
    /**
     * True while execute holds the operation; changeState then leaves finish to execute's finally,
     * so the owner is not freed while doWork still runs.
     */
    private boolean _running = false;
    /**
     * Set only after the owner accepted the registration, so finish never tells an owner that
     * refused it.
     */
    private boolean _registeredWithOwner = false;
    private boolean _finished = false;
    /**
     * Set after both the owner and the OperationManager were told; waitForRemoval waits for it.
     */
    private boolean _removed = false;

    private volatile T _progress = null;

    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

    /**
     * @param isStateChanging true when the operation changes its owner's state; an owner runs one
     *                        such operation at a time and gives it its ModificationKey
     */
    protected Operation(final boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /**
     * The work itself. Throwing fails the operation with that throwable; a CancellationException
     * thrown after cancel() leaves it CANCELLED.
     */
    protected abstract void doWork() throws Throwable;

    /**
     * Called when doWork (an override's own work after super.doWork() included) has returned,
     * before the operation completes. Throwing fails the operation.
     */
    protected void onWorkDone() throws Throwable {
    }

    /**
     * Appended to the worker thread's name while doWork runs.
     */
    protected String getThreadDescription() {
        return getClass().getSimpleName();
    }

    /**
     * Called once, after injection: creates the signals and takes an id from the OperationManager.
     */
    public void postConstruct() {
        // Until these exist, updateProgress and changeState skip dispatching, which is why both
        // check for null.
        _stateChangeSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _operationManager.registerOperation(this);
    }

    public void setOwner(final OperationOwner owner) {
        setOwner(owner, false);
    }

    /**
     * Registers this operation with its owner. An owner accepts one state-changing operation at a
     * time: with waitForPreviousOwnerRemoval, this call blocks until the owner's current one has
     * left it; without, a busy owner makes registerOperation throw IllegalArgumentException.
     */
    public void setOwner(final OperationOwner owner, final boolean waitForPreviousOwnerRemoval) {
        final OperationOwner previousOwner;
        final boolean wasRegistered;
        // The flag is cleared before any owner is touched, so a finish running meanwhile tells
        // neither the old owner nor the new one.
        synchronized (_stateLock) {
            previousOwner = _owner;
            wasRegistered = _registeredWithOwner;
            _owner = owner;
            _registeredWithOwner = false;
        }
        // Moving to a different owner frees the previous one; setting the same owner again just
        // registers with it again.
        if (wasRegistered && previousOwner != null && previousOwner != owner) {
            previousOwner.operationComplete(this);
        }
        // A null owner only detaches the operation.
        if (owner == null) {
            return;
        }

        while (true) {
            // Only state-changing operations wait; others go straight to registration.
            final Operation<?> current = _isStateChanging ? owner.getCurrentStateChangingOperation() : null;
            if (current != null && current != this && waitForPreviousOwnerRemoval) {
                try {
                    // Returns once finish has told that operation's owner, so the owner is free
                    // when the loop checks again.
                    current.waitForRemoval();
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag before failing, so callers further up can still
                    // see it.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for " + current + " to leave " + owner, e);
                }
                // Checked again because another operation may have taken the owner while this one
                // waited.
                continue;
            }
            try {
                owner.registerOperation(this);
                break;
            } catch (final IllegalArgumentException e) {
                // Another operation took the owner between the check and the registration.
                if (!waitForPreviousOwnerRemoval) {
                    // Without waiting the refusal is passed on; with waiting the loop tries again
                    // from the top.
                    throw e;
                }
            }
        }
        synchronized (_stateLock) {
            _registeredWithOwner = true;
        }
    }

    public void start() throws DoubleStartException {
        start(_defaultExecutor);
    }

    /**
     * Runs doWork on the executor. An operation that already ended (for example cancelled before
     * it was started) is not run.
     */
    public void start(final Executor executor) throws DoubleStartException {
        // Marked before the task is queued, so a second start throws even if the first has not run
        // yet.
        markStarted();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    /**
     * Runs doWork on the calling thread and returns when it has ended; the outcome is read with
     * getState() and getThrowable().
     */
    @Override
    public void run() {
        try {
            // run cannot throw a checked exception, so a second run is logged and ignored instead.
            markStarted();
        } catch (final DoubleStartException e) {
            DpsLog.w(DpsLogCategory.OPERATIONS, e, "Operation run twice: %s", this);
            return;
        }
        execute();
    }

    /**
     * Blocks until the operation has reached COMPLETED, FAILED or CANCELLED.
     *
     * @throws OperationException if the operation was never started, so it could never end
     */
    public void waitForCompletion() throws InterruptedException, OperationException {
        synchronized (_stateLock) {
            // An unstarted operation that has not ended would never wake this loop, so it fails at
            // once; an unstarted one that was cancelled returns at once.
            if (!_started && !isDone()) {
                throw new OperationException(ViewerExceptionCode.UNKNOWN, "Waiting for an operation that was never started: " + this);
            }
            while (!isDone()) {
                // Woken by changeState's notifyAll.
                _stateLock.wait();
            }
        }
    }

    /**
     * @return true if the operation was cancelable and had not ended
     */
    public boolean cancel() {
        // An unstarted operation is not running, so cancelling it ends it and frees its owner at
        // once; a later start() still marks it started, but execute skips doWork.
        return _isCancelable && changeState(OperationState.CANCELLED, null, NOT_DONE);
    }

    /**
     * @return true if the operation was pausable and was waiting to run or running
     */
    public boolean pause() {
        // doWork keeps running while PAUSED until it reaches checkForInterruption.
        return _isPausable && changeState(OperationState.PAUSED, null, EnumSet.of(OperationState.INITIALIZED, OperationState.ACTIVE));
    }

    /**
     * Leaves PAUSED, and starts on the default executor an operation that was never started.
     *
     * @return true if the operation was paused or has just been started
     */
    public boolean resume() {
        final OperationState resumedState;
        final boolean needsStart;
        synchronized (_stateLock) {
            // An operation whose execute is already waiting in checkForInterruption has _running
            // true and returns to ACTIVE; one still queued or never started returns to
            // INITIALIZED.
            resumedState = _running ? OperationState.ACTIVE : OperationState.INITIALIZED;
            needsStart = !_started;
        }
        // Returns false when the operation was not paused.
        boolean resumed = changeState(resumedState, null, EnumSet.of(OperationState.PAUSED));
        // For example, an INITIALIZED operation that was never started is not paused, so
        // changeState fails, but it is started here and true is returned.
        if (needsStart && !isDone()) {
            try {
                start();
                resumed = true;
            } catch (final DoubleStartException e) {
                // Started by another caller in the meantime.
            }
        }
        return resumed;
    }

    public OperationState getState() {
        return _state;
    }

    public boolean isDone() {
        final OperationState state = _state;
        // Reads the volatile state once so the three comparisons see the same value.
        return state == OperationState.COMPLETED || state == OperationState.FAILED || state == OperationState.CANCELLED;
    }

    public boolean isActive() {
        return _state == OperationState.ACTIVE;
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public Throwable getThrowable() {
        synchronized (_stateLock) {
            return _throwable;
        }
    }

    public T getProgress() {
        return _progress;
    }

    public String getId() {
        return _id;
    }

    void setId(final String id) {
        _id = id;
    }

    void provideKey(final ModificationKey key) {
        _key = key;
    }

    /**
     * Dispatched with this operation on every state change.
     */
    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    /**
     * Dispatched with this operation on every progress update.
     */
    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    /**
     * Dispatched once the ended operation has left its owner.
     */
    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    protected void updateProgress(final T progress) {
        // Stored even before postConstruct; dispatched on the caller's thread, such as a download
        // callback thread.
        _progress = progress;
        if (_progressSignal != null) {
            _progressSignal.dispatch(this);
        }
    }

    protected void setState(final OperationState state) {
        setState(state, null);
    }

    /**
     * Moves to the given state unless the operation has already ended.
     */
    protected void setState(final OperationState state, final Throwable throwable) {
        // A subclass can end the operation inside doWork, for example with setState(COMPLETED);
        // execute's later move to COMPLETED then fails because the state already matches, and
        // finish is left to execute's finally.
        changeState(state, throwable, NOT_DONE);
    }

    /**
     * Waits while the operation is paused.
     *
     * @throws CancellationException once the operation is cancelled
     */
    protected void checkForInterruption() throws InterruptedException {
        synchronized (_stateLock) {
            // A pause before doWork starts blocks here until resume or cancel changes the state.
            while (_state == OperationState.PAUSED) {
                _stateLock.wait();
            }
            if (_state == OperationState.CANCELLED) {
                // Caught by execute, which sees CANCELLED and neither logs it nor marks the
                // operation FAILED.
                throw new CancellationException(getClass().getSimpleName() + " was cancelled");
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _id + ", " + _state + "]";
    }

    private void markStarted() throws DoubleStartException {
        synchronized (_stateLock) {
            if (_started) {
                throw new DoubleStartException("Operation already started: " + this);
            }
            _started = true;
        }
    }

    private void execute() {
        synchronized (_stateLock) {
            // Cancelled before it ran: finish already ran at cancel time, and doWork is skipped.
            if (isDone()) {
                return;
            }
            // From here on, changeState no longer calls finish; the finally block does.
            _running = true;
        }

        final Thread thread = Thread.currentThread();
        final String threadName = thread.getName();
        try {
            // The suffix is removed in finally, so pooled threads do not keep or stack
            // descriptions.
            thread.setName(threadName + " " + getThreadDescription());
            checkForInterruption();
            // No-op when a resume during the pause check already moved the state to ACTIVE.
            changeState(OperationState.ACTIVE, null, EnumSet.of(OperationState.INITIALIZED));
            doWork();
            onWorkDone();
            // Allowed from PAUSED too, so work that ends while paused still completes; after a
            // cancel it fails and the state stays CANCELLED.
            changeState(OperationState.COMPLETED, null, EnumSet.of(OperationState.ACTIVE, OperationState.PAUSED));
        } catch (final Throwable t) {
            // A throwable after a cancel, such as the CancellationException from
            // checkForInterruption, is not a failure.
            if (_state != OperationState.CANCELLED) {
                DpsLog.w(DpsLogCategory.OPERATIONS, t, "Operation failed: %s", this);
                setState(OperationState.FAILED, t);
            }
        } finally {
            thread.setName(threadName);
            synchronized (_stateLock) {
                _running = false;
            }
            // Does nothing unless the state has ended; otherwise frees the owner once.
            finish();
        }
    }

    /**
     * Changes the state if the current one is in from, wakes the waiters and dispatches the
     * change. An ended operation that is not running leaves its owner at once; a running one
     * leaves when doWork returns.
     */
    private boolean changeState(final OperationState state, final Throwable throwable, final EnumSet<OperationState> from) {
        final boolean finishNow;
        synchronized (_stateLock) {
            // Refusing a move to the current state keeps signals from firing for no change.
            if (_state == state || !from.contains(_state)) {
                return false;
            }
            _state = state;
            if (throwable != null) {
                _throwable = throwable;
            }
            // Computed under the lock: only an ended operation outside execute finishes here, for
            // example one cancelled before it started.
            finishNow = isDone() && !_running;
            // Wakes waitForCompletion, checkForInterruption and waitForRemoval, which all wait on
            // this lock.
            _stateLock.notifyAll();
        }
        DpsLog.v(DpsLogCategory.OPERATIONS, "%s -> %s", this, state);
        if (_stateChangeSignal != null) {
            // Dispatched outside the lock, so listeners do not run while holding it.
            _stateChangeSignal.dispatch(this);
        }
        if (finishNow) {
            finish();
        }
        return true;
    }

    /**
     * Leaves the owner and the OperationManager once, after the operation has ended.
     */
    private void finish() {
        final OperationOwner owner;
        synchronized (_stateLock) {
            // finish can be reached from both changeState and execute; _finished makes the second
            // call return.
            if (_finished || !isDone()) {
                return;
            }
            _finished = true;
            owner = _registeredWithOwner ? _owner : null;
            _registeredWithOwner = false;
        }
        if (owner != null) {
            owner.operationComplete(this);
        }
        if (_operationManager != null) {
            _operationManager.operationComplete(this);
        }
        synchronized (_stateLock) {
            // Set only after the owner and the manager were told, so a state-changing operation
            // waiting in setOwner finds the owner free.
            _removed = true;
            _stateLock.notifyAll();
        }
        if (_removedSignal != null) {
            _removedSignal.dispatch(this);
        }
    }

    /**
     * Blocks until this operation has ended and left its owner.
     */
    private void waitForRemoval() throws InterruptedException {
        synchronized (_stateLock) {
            while (!_removed) {
                _stateLock.wait();
            }
        }
    }
}
