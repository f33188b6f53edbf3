package com.adobe.ayv;

/**
 * What went wrong in a ViewerException.
 */
public enum ViewerExceptionCode
{
    /** The server answered with a failed status or content that does not fit the request. */
    BAD_RESPONSE,
    /** The server has no such resource (HTTP 404). */
    NOT_FOUND,
    /** The response arrived but could not be parsed. */
    PARSE_ERROR,
    /** The entitlement ticket was refused; the reader has to sign in again. */
    INVALID_TICKET,
    /** The store purchase was not accepted by the entitlement server. */
    INVALID_PURCHASE,
    /** The project is set up wrongly on the server (for example an unknown product). */
    PROJECT_CONFIGURATION,
    /** Any other failure. */
    UNKNOWN
}
