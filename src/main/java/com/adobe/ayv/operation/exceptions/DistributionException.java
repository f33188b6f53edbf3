/*
 * Exception for a failed distribution request; it carries the requested URL and HTTP response code
 * and maps its error code to a user-facing resource string.
 */
package com.adobe.ayv.operation.exceptions;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.ViewerException;
import com.adobe.ayv.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String message, Throwable t, URL url, int responseCode)
    {
        // The URL and code are appended directly after message with no separator. For example,
        // message "Download failed. ", a null URL and code 404 give "Download failed. URL:
        // Unknown, ResponseCode: 404".
        super(code,
            message + "URL: " + (url != null ? url : "Unknown") + ", ResponseCode: " + responseCode,
            t);

        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl()
    {
        return _url;
    }

    public int getResponseCode()
    {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage()
    {
        String resourceString;

        // Three error codes get their own resource string; every other code falls to the default
        // one.
        switch (getErrorCode())
        {
            case NOT_FOUND:
                resourceString = MainApplication.getResourceString(2131230765);
                break;
            case BAD_RESPONSE:
                resourceString = MainApplication.getResourceString(2131230768);
                break;
            case INVALID_TICKET:
                resourceString = MainApplication.getResourceString(2131230826);
                break;
            default:
                resourceString = MainApplication.getResourceString(2131230827);
                break;
        }

        return resourceString;
    }
}
