/*
 * Refreshes a collection through the shared entity refresh flow with one extra step.
 * processDependencies casts the parsed descriptor to CollectionDescriptor and passes it, with
 * false, to the injected helper's updateDependencies before the entity is updated. _helper must be
 * injected before doWork runs.
 */
package com.adobe.ayv.operation.refresh;

import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation {
    @Inject
    CollectionDependencyHelper _helper;
    private final Collection _collection;

    public CollectionRefreshOperation(Collection collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        _helper.updateDependencies((CollectionDescriptor) newDesc, false);
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
