/*
 * Plain mutable holder that the parser fills field by field; every field starts null and stays
 * null when its element is absent.
 */
package com.adobe.ayv.entitlement;

/**
 * One entitlement as the entitlement server sends it: the product it covers and the signed ticket
 * that protected content requests carry.
 */
public class EntitlementDescriptor
{
    public String productId = null;
    public String signature = null;
    public String signingKeyId = null;
    public String accessTicket = null;
}
