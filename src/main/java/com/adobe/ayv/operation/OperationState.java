package com.adobe.ayv.operation;

/**
 * Represents the state of an operation.
 *
 */

public enum OperationState {
    /**
     * OperationList ends the whole list on FAILED when the item marks its failure as terminal.
     */
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED
}
