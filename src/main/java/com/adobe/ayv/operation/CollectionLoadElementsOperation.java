/*
 * Wraps a synchronous collection load as an Operation so it can run on an executor: doWork calls
 * loadAtSync with the stored LoadAt, and the worker thread is named after the collection id. Being
 * state-changing, setOwner makes it wait for, or fail on, the collection's current operation.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.model.Collection;

/**
 * Loads the elements of a collection at a given point (Collection.loadAtSync) on a worker thread.
 * State-changing: the collection runs it as its current operation.
 */
public class CollectionLoadElementsOperation extends Operation<Void> {
    private final Collection _collection;
    private final LoadAt _loadAt;

    public CollectionLoadElementsOperation(final Collection collection, final LoadAt loadAt) {
        super(true);
        _collection = collection;
        _loadAt = loadAt;
    }

    @Override
    protected void doWork() throws Throwable {
        _collection.loadAtSync(_loadAt);
    }

    @Override
    protected String getThreadDescription() {
        return _collection.getId();
    }
}
