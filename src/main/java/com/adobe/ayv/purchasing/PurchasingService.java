/*
 * Declares the store contract the app buys through: a blocking purchase call returning a Response
 * and an optional Receipt, a query for owned receipts, a way to end waiting purchases, and the
 * forwarding of activity results the store flow needs.
 */
package com.adobe.ayv.purchasing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * The store the app sells through. Provided only for the GooglePlay marketplace; otherwise the
 * binding is null.
 */
public interface PurchasingService
{
    /** How a purchase ended. */
    enum Response
    {
        OK,
        USER_CANCELED,
        BILLING_UNAVAILABLE,
        ITEM_ALREADY_OWNED,
        ERROR
    }

    /** The outcome of one purchase; the receipt is set only when the store returned one. */
    class PurchaseResponse
    {
        /**
         * Both fields are public and mutable, and receipt is null for every outcome in which the
         * store returned no purchase.
         */
        public Response response;
        public Receipt receipt;

        public PurchaseResponse(Response response, Receipt receipt)
        {
            this.response = response;
            this.receipt = receipt;
        }
    }

    /**
     * Buys productId through the store. Blocks until the purchase ends, so call it off the main
     * thread.
     */
    PurchaseResponse purchase(Activity activity, String productId);

    /** @return the receipts of every purchase the store reports as owned. */
    List<Receipt> getReceipts();

    /** Ends every purchase still waiting for the store, as cancelled. */
    void cancelPurchases();

    /** Forwards an activity result; results of requests this service did not start are ignored. */
    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
