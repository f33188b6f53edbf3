/*
 * Update check for a publication. Before the newer publication is stored, its dependency step
 * makes sure the top-level collection named in the new descriptor exists locally and is up to
 * date.
 */
package com.adobe.ayv.operation.update;

import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.PublicationDescriptor;

public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {

    private Publication             _publication;

    public PublicationUpdateCheckOperation(final Entity<?> entity) {
        super(entity);
        // The cast means this operation can only be built for a Publication; any other entity
        // throws ClassCastException here.
        _publication = (Publication) entity;
    }

    @Override
    protected void processDependencies(final EntityDescriptor newDesc) throws Throwable {
        PublicationDescriptor desc = (PublicationDescriptor)newDesc;
        CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
        if(topLevelContentDescriptor == null) {
            // Throwing here aborts the update in doWork, so a publication descriptor without a
            // top-level collection is never persisted.
            throw new Exception("No top level collection in the publication descriptor");
        }
        Collection topLevelCollection = _entityFactory.getOrCreateCollection(topLevelContentDescriptor);

        // Only a top-level collection that differs from the current one is brought up to date. A
        // shell gets a full refresh, otherwise an update check is run. Waiting on either means the
        // collection is ready before the parent persists the publication.
        if(!_publication.getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId())) {
            if(topLevelCollection.isShell()) {
                topLevelCollection.refresh().waitForCompletion();
            } else {
                topLevelCollection.checkForUpdate(true).waitForCompletion();
            }
        }
    }
}
