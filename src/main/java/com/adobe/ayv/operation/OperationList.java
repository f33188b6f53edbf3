/*
 * Runs a fixed list of child operations one after another as a single pausable, cancelable
 * operation. doWork walks the items in order and asks each whether it must run. When one must, it
 * submits the item's child and attaches handlers that pass the child's state to listeners and its
 * progress to this operation, then blocks until the child ends. cancel, pause and resume act on
 * this operation first and pass the call to the current child only when that succeeds.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

public abstract class OperationList extends Operation<OperationProgress> {
    /**
     * Non-static inner class, so each item is bound to its enclosing list. An item whose
     * needsToPerformOperation is false is skipped without a child. submitOperation may return
     * null, in which case nothing is awaited and the list moves on.
     */
    public abstract class OperationListItem {
        public abstract boolean needsToPerformOperation();
        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        /**
         * @return true will mean that this operation must complete successfully before the next may run
         * @return false will mean that the operation will be ignored if it fails
         */
        public boolean isFailureTerminal() {
            return true;
        }
    }

    /**
     * Volatile and kept as a field, so a later doWork call starts from the item already reached
     * rather than from the first.
     */
    private volatile int _operationItemsIndex = 0;

    private final OperationListItem[] _operationItems;
    /**
     * Set under this object's monitor, which cancel, pause and resume also take before touching
     * it.
     */
    private Operation<OperationProgress> _currentOperation = null;
    /**
     * Guarded by its own monitor, and the state handler calls every listener while holding it.
     */
    private final List<OperationChildItemListener> _listeners = new ArrayList<OperationChildItemListener>();

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch( final Operation<OperationProgress> operation ) {
            final OperationState state = operation.getState();
            synchronized( _listeners ) {
                for ( final OperationChildItemListener listener : _listeners ) {
                    listener.onOperationChildItemStateChange( operation, state );
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch( final Operation<OperationProgress> data ) {
            // A null operation forwards null, which doWork sends after each child finishes.
            updateProgress( data == null ? null : data.getProgress() );
        }
    };

    protected abstract OperationListItem[] getItems();

    public OperationList() {
        super( false );
        this._isPausable = true;
        this._isCancelable = true;
        // getItems runs inside this constructor, before a subclass's own field initializers, so
        // implementations can't rely on their instance fields here.
        this._operationItems = getItems();
    }

    public void addOperationChildItemListener( final OperationChildItemListener listener ) {
        synchronized( this._listeners ) {
            this._listeners.add( listener );
        }
        // Registering before reading the current child means a child published in between is still
        // reported through doWork's own dispatch, so a new listener may be told the same state
        // twice.
        final Operation<OperationProgress> operation;
        synchronized( this ) {
            operation = this._currentOperation;
        }
        if ( operation != null ) {
            listener.onOperationChildItemStateChange( operation, operation.getState() );
        }
    }

    public void removeOperationChildItemListener( final OperationChildItemListener listener ) {
        synchronized( this._listeners ) {
            this._listeners.remove( listener );
        }
    }

    @Override
    public boolean cancel() {
        boolean canceled = false;
        // The child is touched only if this operation accepted the cancel, and the result is
        // always super's.
        if ( super.cancel() ) {
            canceled = true;
            synchronized( this ) {
                if ( this._currentOperation != null ) {
                    this._currentOperation.cancel();
                }
            }
        }
        return canceled;
    }

    @Override
    public boolean pause() {
        boolean paused = false;
        if ( super.pause() ) {
            paused = true;
            synchronized( this ) {
                if ( this._currentOperation != null ) {
                    this._currentOperation.pause();
                }
            }
        }
        return paused;
    }

    @Override
    public boolean resume() {
        boolean resumed = false;
        if ( super.resume() ) {
            resumed = true;
            synchronized( this ) {
                if ( this._currentOperation != null ) {
                    this._currentOperation.resume();
                }
            }
        }
        return resumed;
    }

    @Override
    public void doWork() throws Throwable {
        while( this._operationItemsIndex < this._operationItems.length ) {
            final OperationListItem item = this._operationItems[this._operationItemsIndex];
            if ( item.needsToPerformOperation() ) {
                // An exception from submitOperation ends doWork with the index still on this item.
                final Operation<OperationProgress> nextOperation = item.submitOperation();

                // Checking and publishing under the monitor that cancel also takes means a cancel
                // arriving now either finds the child in _currentOperation or, when this check
                // throws CancellationException, the child is canceled here before the exception is
                // rethrown.
                synchronized( this ) {
                    try {
                        checkForInterruption();
                    } catch ( final CancellationException ce ) {
                        nextOperation.cancel();
                        throw ce;
                    }
                    this._currentOperation = nextOperation;
                }

                if ( this._currentOperation != null ) {

                    this._currentOperation.getStateChangeSignal().add( this._stateChangeHandler );
                    // Dispatching once by hand reports the state and progress the child already
                    // has when the handlers are attached.
                    this._stateChangeHandler.onDispatch( this._currentOperation );

                    this._currentOperation.getProgressSignal().add( this._progressChangeHandler );
                    this._progressChangeHandler.onDispatch( this._currentOperation );

                    this._currentOperation.waitForCompletion();

                    this._currentOperation.getStateChangeSignal().remove( this._stateChangeHandler );
                    this._currentOperation.getProgressSignal().remove( this._progressChangeHandler );

                    this._progressChangeHandler.onDispatch( null );
                    
                    // treat failures as terminal causes, set this operation to fail
                    if ( item.isFailureTerminal() && this._currentOperation.getState() == OperationState.FAILED ) {
                        // Only FAILED on a terminal item stops the list. A child ending CANCELLED
                        // or COMPLETED, or a failed non-terminal item, lets the index advance. The
                        // child's throwable is rethrown as is; without one this operation is
                        // marked FAILED directly and the remaining items never run.
                        if ( this._currentOperation.getThrowable() != null ) {
                            throw this._currentOperation.getThrowable();
                        } else {
                            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
                            setState( OperationState.FAILED );
                            return;
                        }
                    }
                }
            }
            // Reached for skipped items, null children and children that did not stop the list.
            this._operationItemsIndex++;
        }
    }

}
