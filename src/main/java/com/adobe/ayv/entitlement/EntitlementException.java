/*
 * Turns a failed entitlement server result into a ViewerException with a specific error code. It
 * supplies localized messages for the purchase and project configuration cases and defers every
 * other code to the base class's message.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.ViewerException;
import com.adobe.ayv.ViewerExceptionCode;

/**
 * An error the entitlement server reported in its result element.
 */
public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode code, String message)
    {
        super(code, message);
    }

    /**
     * Maps the server's errorCode attribute ("InvalidPurchase", "ProjectConfiguration",
     * "InvalidTicket"); any other code, or none with a failed result code, is UNKNOWN.
     */
    static EntitlementException fromResponse(EntitlementResponse response)
    {
        ViewerExceptionCode code;
        // Comparing from the literal side keeps a null errorCode from throwing. Matching is
        // case-sensitive, so "invalidpurchase" becomes UNKNOWN.
        if ("InvalidPurchase".equals(response.errorCode))
        {
            code = ViewerExceptionCode.INVALID_PURCHASE;
        }
        else if ("ProjectConfiguration".equals(response.errorCode))
        {
            code = ViewerExceptionCode.PROJECT_CONFIGURATION;
        }
        else if ("InvalidTicket".equals(response.errorCode))
        {
            code = ViewerExceptionCode.INVALID_TICKET;
        }
        else
        {
            code = ViewerExceptionCode.UNKNOWN;
        }
        // The message embeds the raw errorCode, printed as "null" when absent, and the result
        // code, which is -1 when the result carried none.
        return new EntitlementException(code, "Entitlement server error " + response.errorCode + ", code " + response.httpResponseCode);
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        switch (getErrorCode())
        {
            case INVALID_PURCHASE:
                return MainApplication.getResourceString(R.string.entitlement_error_invalid_purchase);
            case PROJECT_CONFIGURATION:
                return MainApplication.getResourceString(R.string.entitlement_error_project_configuration);
            // INVALID_TICKET and UNKNOWN have no message of their own here and use the base
            // class's text.
            default:
                return super.getUserFacingErrorMessage();
        }
    }
}
