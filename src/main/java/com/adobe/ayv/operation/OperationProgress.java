package com.adobe.ayv.operation;

/**
 * Progress of an operation.
 *
 */

public interface OperationProgress {
    /**
     * Progress as a percentage, plus the raw current and maximum counts.
     */
    double getProgressPercent();
    long getCurrentProgress();
    long getMaxProgress();
}
