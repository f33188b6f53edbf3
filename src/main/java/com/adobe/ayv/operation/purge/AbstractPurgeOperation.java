/*
 * Base for cancelable operations that delete a purgeable item's files and report the bytes freed.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;

public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {



    protected AbstractPurgeOperation(boolean isStateChanging) {
        super(isStateChanging);
        // Every purge is cancelable, whatever state-changing flag the subclass passes.
        _isCancelable = true;
    }

    abstract long getBytesPurged();

    abstract Purgeable getPurgeable();
}
