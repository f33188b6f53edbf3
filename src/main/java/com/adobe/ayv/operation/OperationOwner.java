/*
 * Contract for an object that tracks the operations it owns, including its single state-changing
 * one, and validates modification keys.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.utils.KeyValidator;

public interface OperationOwner extends KeyValidator {

    public abstract Operation<?> getCurrentStateChangingOperation();
    public abstract void operationComplete( final Operation<?> operation );
    public abstract void registerOperation( final Operation<?> operation );
    
}
