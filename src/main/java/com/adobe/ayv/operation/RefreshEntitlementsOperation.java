/*
 * Refreshes entitlements for one content element's product IDs unless the element already has an
 * entitlement, logging start and end lines around the work. Any exception sets up an
 * EntitlementUpdateError log builder for the element and is rethrown.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress> {

    private final ContentElement<?> _element;
    
    @Inject
    EntitlementService _entitlementService;
    @Inject
    LoggingService _loggingService;

    /**
     * The services are filled by member injection, not here.
     */
    public RefreshEntitlementsOperation( final ContentElement<?> element ) {
        super( true );
        this._element = element;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i( DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName( this._element ) );
        try {
            if (!_element.hasEntitlement()) {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        } catch ( final Exception e ) {
            _loggingService.createLogBuilder().setEntityId( this._element.getId() ).setClientEvent( LoggingService.ClientEvent.EntitlementUpdateError ).setMessage( "Error updating entitlements" );
            throw e;
        }
        // Skipped when an exception is rethrown, so it marks success only.
        DpsLog.i( DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName( this._element ) );
    }
}
