package com.adobe.ayv.operation.refresh;

import com.adobe.ayv.ViewerExceptionCode;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.utils.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.List;

import javax.inject.Inject;

/**
 * An operation for refreshing an Entity (this is the generic class of
 * many other refreshing operations).
 */
public class EntityRefreshOperation extends Operation<OperationProgress> {

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    LoggingService _loggingService;
    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    private final Entity<?> _entity;

    public EntityRefreshOperation(Entity<?> entity) {
        super(true);
        _entity = entity;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));

        // Build Http request
        String mimeType = _versionedMimeTypes.getMimeType(_entity);
        // The URL is derived from the entity's id. The same id is compared with selfHref below.
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(_entity.getId()))
                .build();
        // The content type of the response is later validated against this same mime type.
        request = _httpUtils.addMimeType(request, mimeType);

        // execute() is synchronous, so the operation's thread blocks until the response arrives.
        Response response = _httpUtils.getHttpClient()
                .newCall(request)
                .execute();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));

        // Validate response
        if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, mimeType)) {

            // Process response
            EntityDescriptor desc = _entity.jsonToDescriptor(response.body().byteStream());
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));

            // A null descriptor skips every update, but the refresh still returns without error.
            if (desc != null) {
                // Dependencies are handled before the entity is touched. If a subclass throws
                // here, no descriptor change is persisted.
                processDependencies(desc);

                // Matching href: update this entity in place. Different href: a new entity is only
                // created if the factory lacks it. If the factory already has it, nothing is
                // updated.
                if (desc.selfHref.equals(_entity.getId())) {
                    // Update entity's descriptor
                    _entity.updateWith(_key, this, desc, false);
                    _entity.persist();

                } else if (!_entityFactory.hasEntity(desc)) {
                    // Create a new entity from the descriptor if it isn't
                    // already in our cache.
                    Entity<?> entity = _entityFactory.getOrCreateEntity(desc);
                    // Persisted before the query below, so the query also returns the new entity.
                    // It is skipped by the identity check.
                    entity.persist();

                    // Carry over new version to all other versions of this entity
                    List<Entity<?>> otherVersions = (List<Entity<?>>) Entity.getDao(entity).queryBuilder().where()
                            .eq("entityId", entity.getEntityId()).and()
                            .eq("publicationId", entity.getPublicationId()).query();
                    for (Entity<?> otherVersion: otherVersions) {
                        // This is a reference comparison. It only skips the new entity if the
                        // query returns that same instance.
                        if (otherVersion != entity) {
                            otherVersion.newVersion(entity);
                        }
                    }
                }
            }

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));

            // Returning here keeps the success path away from the error logging and throw below.
            return;
        }

        // Log and throw an exception for invalid response from EDS
        String errorMessage = "Invalid EDS response: " + response.toString();
        response.body().close();
        // Reached when the status is not successful or the content type differs from the requested
        // mime type.
        LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
        clientEventPayload.httpStatusCode = Integer.toString(response.code());
        clientEventPayload.message = errorMessage;

        _loggingService.createLogBuilder()
                .setEntityId(_entity.getId())
                .setClientEvent(LoggingService.ClientEvent.UpdateError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                .setPayload(clientEventPayload)
                .send();

        // The failure is logged first and then thrown. It is both reported to the logging service
        // and surfaced through the operation, with the URL and status code.
        throw new DistributionException(
                ViewerExceptionCode.BAD_RESPONSE,
                errorMessage,
                null,
                request.url(),
                response.code());
    }

    /**
     * This is called after downloading the descriptor of the Entity but
     * before the Entity is updated with it. Child classes can use this to do
     * any specific dependency handling without needing to override the whole
     * doWork() method.
     *
     * @param newDesc The descriptor downloaded for the Entity
     * @throws Throwable
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // Nothing to do by default
    }

    @Override
    public String getThreadDescription() {
        return _entity.toString();
    }
}
