/*
 * Wraps one paged-chunk load as an Operation. The chunk receives _key, which the owner hands over
 * when this state-changing operation registers in setOwner, so it must be owned before it runs or
 * _key is still null. It is neither cancelable nor pausable, so cancel and pause return false.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.signal.collection.ISignalingPagedChunk;

/**
 * Loads a page (the first, previous or next) of a paged chunk of collection elements on a worker
 * thread, with the chunk's ModificationKey. State-changing: the chunk runs it as its current
 * operation.
 */
public class CollectionLoadMoreElementsOperation extends Operation<Void> {
    private final ISignalingPagedChunk _pagedChunk;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(final ISignalingPagedChunk pagedChunk, final ISignalingPagedChunk.LoadMoreOption option) {
        super(true);
        _pagedChunk = pagedChunk;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable {
        _pagedChunk.loadMore(_key, _option);
    }
}
