package com.android.vending.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's in-app billing service (none is available here). It answers as a store
 * where nothing was paid: no purchase is owned and a purchase flow never completes (it ends as
 * cancelled by the user). Only a test's own call to {@link #addOwnedPurchase} makes a product
 * owned; the app itself never calls it.
 */
public final class BillingStandIn
{
    /** Response codes, as the store's billing service numbers them. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** One owned purchase as the store reports it. */
    public static final class Purchase
    {
        public final String productId;
        public final String orderId;
        public final String purchaseToken;

        public Purchase(String productId, String orderId, String purchaseToken)
        {
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
        }
    }

    /** Called once when a purchase flow ends. */
    public interface PurchaseFinishedListener
    {
        void onPurchaseFinished(int resultCode, Purchase purchase);
    }

    private static final BillingStandIn INSTANCE = new BillingStandIn();
    private final List<Purchase> _ownedPurchases = new ArrayList<Purchase>();

    private BillingStandIn() {}

    public static BillingStandIn getInstance()
    {
        return INSTANCE;
    }

    /** For tests only: marks a product as owned, as if it had been bought on another device. */
    public synchronized void addOwnedPurchase(Purchase purchase)
    {
        _ownedPurchases.add(purchase);
    }

    public boolean isBillingSupported()
    {
        // Always true in this stub, although no billing service exists here; the store's own check
        // can report billing as unavailable.
        return true;
    }

    public synchronized List<Purchase> getOwnedPurchases()
    {
        return new ArrayList<Purchase>(_ownedPurchases);
    }

    /**
     * Starts a purchase of productId. An owned product answers ITEM_ALREADY_OWNED; anything else
     * ends as USER_CANCELED, since no store screen exists to pay on. The listener is called before
     * this returns, so no activity result ever follows.
     */
    public void launchPurchaseFlow(Activity activity, int requestCode, String productId, PurchaseFinishedListener listener)
    {
        // activity and requestCode are ignored here: no store screen is started, whereas the
        // store's flow uses them to show its purchase screen and to match the activity result that
        // comes back later.
        for (Purchase purchase : getOwnedPurchases())
        {
            if (purchase.productId.equals(productId))
            {
                listener.onPurchaseFinished(RESULT_ITEM_ALREADY_OWNED, null);
                return;
            }
        }
        listener.onPurchaseFinished(RESULT_USER_CANCELED, null);
    }

    /** @return whether the result belonged to a purchase flow this service started (never here). */
    public boolean handleActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        return false;
    }
}
