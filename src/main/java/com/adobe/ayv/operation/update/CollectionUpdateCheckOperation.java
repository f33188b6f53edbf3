/*
 * Update check for a collection. It keeps the parent's fetch, compare and persist flow and
 * overrides only the dependency step: the injected helper updates dependencies from the new
 * descriptor, passing the top-level flag given at construction.
 */
package com.adobe.ayv.operation.update;

import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {

    @Inject
    CollectionDependencyHelper _helper;

    private Collection          _collection;
    private boolean             _isTopLevelCollection;

    public CollectionUpdateCheckOperation(final Collection collection, final boolean isTopLevelCollection) {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
    }

    @Override
    protected void processDependencies(final EntityDescriptor newDesc) throws Throwable {
        // The cast assumes the descriptor fetched for a Collection is a CollectionDescriptor. The
        // parent calls this before creating the entity, so any exception here aborts the update
        // with nothing persisted.
        _helper.updateDependencies((CollectionDescriptor) newDesc, _isTopLevelCollection);
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
