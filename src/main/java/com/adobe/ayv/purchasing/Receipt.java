/*
 * A plain holder of the three store values that identify one purchase, filled once through the
 * constructor.
 */
package com.adobe.ayv.purchasing;

/**
 * Proof of one store purchase, sent to the entitlement server for validation.
 */
public class Receipt
{
    public String productId;
    public String orderId;
    public String purchaseToken;

    public Receipt(String productId, String orderId, String purchaseToken)
    {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }
}
