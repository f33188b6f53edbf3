/*
 * Lets an observer follow the state of each child an OperationList runs.
 */
package com.adobe.ayv.operation;

/**
 * Told by an OperationList about the state of whichever child it is currently running.
 */
public interface OperationChildItemListener {
    void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
