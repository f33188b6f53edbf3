/*
 * Wraps one entitlement descriptor and, once postConstruct has run, reports whether it is a
 * complete entitlement. Until postConstruct runs, the object counts as a non-entitlement. The
 * signed fields sit behind that check, so getSignature, getSigningKeyId and getAccessTicket give
 * null for incomplete data. getProductId answers whenever a descriptor exists. The statically
 * injected settings service is used only for the warning log.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * The answer of the entitlement server for one product: either an entitlement with the ticket
 * that protected content requests carry, or a "non-entitlement" (built from a null descriptor)
 * recording that the reader is not entitled.
 */
public class Entitlement
{
    @Inject
    static SettingsService _settingsService;

    private final EntitlementDescriptor _descriptor;
    private boolean _isEntitlement;

    public Entitlement(EntitlementDescriptor descriptor)
    {
        _descriptor = descriptor;
        // Stays false until postConstruct, so a freshly built object is never treated as an
        // entitlement.
        _isEntitlement = false;
    }

    /**
     * Accepts the descriptor as an entitlement only if it carries a product, a signature, a
     * signing key id and an access ticket; otherwise it stays a non-entitlement.
     */
    public void postConstruct()
    {
        _isEntitlement = _descriptor != null
                && !Strings.isNullOrEmpty(_descriptor.productId)
                && !Strings.isNullOrEmpty(_descriptor.signature)
                && !Strings.isNullOrEmpty(_descriptor.signingKeyId)
                && !Strings.isNullOrEmpty(_descriptor.accessTicket);
        if (!_isEntitlement)
        {
            // The null check lets a null descriptor, the deliberate non-entitlement, log its
            // warning with a null product id instead of throwing.
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Incomplete entitlement for %s in project %s",
                    _descriptor != null ? _descriptor.productId : null, _settingsService.getProjectId());
        }
    }

    public boolean isEntitlement()
    {
        return _isEntitlement;
    }

    public String getProductId()
    {
        // Unlike the signed fields, the product id is returned even for an incomplete descriptor,
        // so a rejected descriptor still names its product.
        return _descriptor != null ? _descriptor.productId : null;
    }

    public String getSignature()
    {
        return _isEntitlement ? _descriptor.signature : null;
    }

    public String getSigningKeyId()
    {
        return _isEntitlement ? _descriptor.signingKeyId : null;
    }

    public String getAccessTicket()
    {
        return _isEntitlement ? _descriptor.accessTicket : null;
    }
}
