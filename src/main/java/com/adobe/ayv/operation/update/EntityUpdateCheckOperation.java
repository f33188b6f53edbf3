/*
 * Background operation that asks the delivery service for an entity's latest version descriptor
 * and records any newer version it reports. doWork fetches the descriptor through getLatestVersion
 * and runs the processDependencies hook for subclasses. It then creates and persists the entity
 * through the injected factory, and informOtherVersions points the stored siblings at it. The
 * injected fields must be set before doWork runs.
 */
package com.adobe.ayv.operation.update;

import com.adobe.ayv.ViewerExceptionCode;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class EntityUpdateCheckOperation extends Operation<OperationProgress> {

    @Inject
    HttpUtils                       _httpUtils;
    @Inject
    SettingsService                 _settingsService;
    @Inject
    EntityFactory                   _entityFactory;
    @Inject
    VersionedEntityMimeTypes        _versionedMimeTypes;

    private Entity<?>               _entity;

    public EntityUpdateCheckOperation(final Entity<?> entity) {
        super(true);
        _entity = entity;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_entity));
        // retrieve the latest version descriptor from EDS
        final EntityDescriptor desc = getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_entity));
        // The checks short-circuit from left to right. Nothing is stored when no descriptor came
        // back, when its selfHref equals this entity's id (it is already the latest), when the
        // factory already holds it, or when isSimilar reports it as equivalent.
        if (desc != null && !_entity.getId().equals(desc.selfHref)
            && !_entityFactory.hasEntity(desc)
            && !_entity.isSimilar(desc)) {
            // we didn't know about this newer entity
            // create/update dependencies if applicable
            processDependencies(desc);
            final Entity<?> entity = _entityFactory.getOrCreateEntity(desc);
            entity.persist();
            // update all other instances of this entity in the DB to point to the new one
            informOtherVersions(entity);
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_entity));
    }

    /**
     * Builds a request for the delivery URL of the entity's latest-version link, with the entity
     * type's MIME type added, and executes it synchronously on the calling thread. A non-success
     * status, or a content type that does not match, raises DistributionException carrying the URL
     * and status code; otherwise the body stream is parsed into a descriptor.
     */
    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
        final String mimeType = _versionedMimeTypes.getMimeType(_entity);
        Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(_entity.getLatestVersionHref())).build();
        request = _httpUtils.addMimeType(request, mimeType);
        final Response response = _httpUtils.getHttpClient().newCall(request).execute();
        if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType)) {
            // The body is closed before throwing so the response's resources are released on the
            // error path.
            response.body().close();
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
        }
        return _entity.jsonToDescriptor(response.body().byteStream());
    }

    /**
     * Hook that runs before the new entity is created; it is empty here. Subclasses override it,
     * and any exception they throw aborts doWork.
     */
    protected void processDependencies(final EntityDescriptor newDesc) throws Throwable {

    }

    /**
     * Finds every stored row with the same entityId and publicationId as the new entity and calls
     * newVersion on each. The identity check skips only the exact instance passed in.
     */
    protected void informOtherVersions(final Entity<?> newEntity) throws SQLException {
        List<Entity<?>> otherVersions = (List<Entity<?>>) Entity.getDao(newEntity).queryBuilder().where()
                .eq("entityId", newEntity.getEntityId()).and().eq("publicationId", newEntity.getPublicationId()).query();
        for (Entity<?> otherVersion : otherVersions) {
            if (otherVersion != newEntity) {
                otherVersion.newVersion(newEntity);
            }
        }
    }

    @Override
    public String getThreadDescription() {
        return _entity.toString();
    }
}
