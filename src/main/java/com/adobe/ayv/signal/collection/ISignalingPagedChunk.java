/*
 * Contract for a collection of CollectionElement items that grows one page at a time through
 * loadMore and reports each added page on a signal. It also exposes a viewable subset of the
 * elements, with its own size and indexed access, and a flag for when loading is complete.
 */
package com.adobe.ayv.signal.collection;

import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {
    /**
     * Options for the loadMore() method.
     */
    public static enum LoadMoreOption {
        INIT,
        PREV,
        NEXT;
    }

    LinkedList<CollectionElement> getElements();

    LinkedList<CollectionElement> getViewableElements();

    int pageSize();

    int currentSize();

    int currentViewableSize();

    Signal<List<CollectionElement>> getPageAddedSignal();

    /**
     * The modification key travels with each load, and a failed load surfaces as
     * DistributionException.
     */
    void loadMore(ModificationKey modificationKey, LoadMoreOption option) throws DistributionException;

    boolean isComplete();

    CollectionElement getViewableElement(int i);
}
