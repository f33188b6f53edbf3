/*
 * Holds the result element's status attributes, which EntitlementParser.parse checks before
 * returning any response.
 */
package com.adobe.ayv.entitlement;

/**
 * The attributes of the <result> element that every entitlement server response starts with.
 */
public class EntitlementResponse
{
    /**
     * -1 means the body had no result element or no code.
     */
    public int httpResponseCode = -1;
    public String errorCode = null;
}
