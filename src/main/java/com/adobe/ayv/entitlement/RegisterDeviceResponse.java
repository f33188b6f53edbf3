package com.adobe.ayv.entitlement;

/**
 * Parsed response from device registration service.
 */
public class RegisterDeviceResponse 
{
    /**
     * Unique Id for device
     */
    public String deviceId = null;
    
    /**
     * Device Ticket for authenticating User
     */
    public String deviceTicket = null;
}
