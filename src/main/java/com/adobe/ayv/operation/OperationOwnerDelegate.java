/*
 * Tracks the operations of one owner and allows at most one state-changing operation at a time.
 * Registering a state-changing operation hands it this owner's modification key. When that
 * operation completes, the key is replaced, so the old key stops validating here unless the parent
 * validator accepts it. validateKey accepts this owner's current key or defers up the parent
 * chain.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.collection.SignalingHashMap;
import com.adobe.ayv.utils.KeyValidator;
import com.adobe.ayv.utils.ModificationKey;

import java.util.Map;

public class OperationOwnerDelegate implements OperationOwner {

    protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Returned live by getCurrentOperations, and writes here synchronize on the map itself.
     */
    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    protected KeyValidator _parentValidator = null;
    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    public OperationOwnerDelegate( final KeyValidator parentValidator ) {
        this._parentValidator = parentValidator;
    }

    @Override
    public synchronized boolean validateKey( final ModificationKey key ) {
        // Compares by identity; with a null parent, only this owner's current key passes.
        return key == this._modificationKey || (this._parentValidator != null && this._parentValidator.validateKey( key ));
    }

    public Map<String, Operation<?>> getCurrentOperations() {
        return this._currentOperations;
    }

    @Override
    final public Operation<?> getCurrentStateChangingOperation() {
        synchronized( this._stateChangingOperationLock ) {
            return this._stateChangingOperation;
        }
    }

    final public void setCurrentStateChangingOperation( final Operation<?> operation ) {
        synchronized( this._stateChangingOperationLock ) {
            final Operation oldOperation = this._stateChangingOperation;
            this._stateChangingOperation = operation;
            // The hook runs while the lock is held, so an override must not wait on another thread
            // that needs it.
            onStateChangingOperationChange( oldOperation, operation );
        }
    }

    final public void registerOperation( final Operation<?> operation ) {
        if ( operation.isStateChanging() ) {
            synchronized( this._stateChangingOperationLock ) {
                final Operation<?> currentOp = getCurrentStateChangingOperation();
                // A conflict needs the existing operation to differ both by equals and by ID, so
                // one with the same ID counts as the same operation.
                if ( currentOp != null && !currentOp.equals( operation ) && !currentOp.getId().equals( operation.getId() ) ) {
                    DpsLog.d( DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                        operation.getClass().getSimpleName(), Integer.toHexString( operation.hashCode() ), operation._owner.getClass().getSimpleName(), Integer.toHexString(operation._owner.hashCode() ), currentOp.getClass().getSimpleName(), Integer.toHexString( currentOp.hashCode() ) );
                    throw new IllegalArgumentException( "Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp );
                } else if ( currentOp != operation ) {
                    setCurrentStateChangingOperation( operation );
                }
                // The key is handed over again even on repeat registration.
                operation.provideKey( this._modificationKey );
            }
        }
        
        // Every operation, state-changing or not, is listed by its ID.
        synchronized( this._currentOperations ) {
            this._currentOperations.put( operation.getId(), operation );
        }
    }

    @Override
    public void operationComplete( final Operation<?> operation ) {
        synchronized( this._currentOperations ) {
            this._currentOperations.remove( operation.getId() );
        }
        synchronized( this._stateChangingOperationLock ) {
            // Identity check: only the exact instance held clears the slot and renews the key. A
            // completing same-ID copy that is not held leaves both in place.
            if ( getCurrentStateChangingOperation() == operation ) {
                this._modificationKey = new ModificationKey();
                setCurrentStateChangingOperation( null );
            }
        }
    }

    protected void onStateChangingOperationChange( final Operation oldOperation, final Operation newOperation ) {

    }
}
