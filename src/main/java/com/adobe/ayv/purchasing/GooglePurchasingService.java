/*
 * Runs in-app purchases through BillingStandIn and turns each store outcome into a
 * PurchaseResponse. A caller thread in purchase registers a PendingPurchase in the shared _pending
 * set, starts the purchase flow and blocks on the pending's latch. The latch is released by the
 * first of three events: the billing listener callback, cancelPurchases from another thread, or an
 * interrupt. Store results reach the billing object only through handleActivityResult, which the
 * hosting activity must call.
 */
package com.adobe.ayv.purchasing;

import android.app.Activity;
import android.content.Intent;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.android.vending.billing.BillingStandIn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Purchasing through the Google Play store's in-app billing (here the BillingStandIn from stubs/).
 */
public class GooglePurchasingService implements PurchasingService
{
    /**
     * handleActivityResult forwards only results carrying this code, so the activity's other
     * requests never reach the billing object.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    private final BillingStandIn _billing = BillingStandIn.getInstance();

    /** Purchases waiting for the store, so cancelPurchases can end them. */
    private final Set<PendingPurchase> _pending = new HashSet<PendingPurchase>();

    public GooglePurchasingService() {}

    @Override
    public PurchaseResponse purchase(Activity activity, String productId)
    {
        // Returning here, before anything is registered, leaves nothing in _pending for
        // cancelPurchases to find.
        if (!_billing.isBillingSupported())
        {
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }

        // The pending is registered before the flow is launched, so a cancelPurchases that arrives
        // while the store UI is showing can still release it.
        final PendingPurchase pending = new PendingPurchase();
        synchronized (_pending)
        {
            _pending.add(pending);
        }
        try
        {
            _billing.launchPurchaseFlow(activity, REQUEST_CODE_PURCHASE, productId, pending);
            // Blocks until PendingPurchase.finish counts the latch down, whether from the store
            // callback, cancelPurchases or the interrupt branch below.
            pending.latch.await();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that await cleared, so callers up the stack can still
            // see the interrupt.
            Thread.currentThread().interrupt();
            // If the store or cancelPurchases already set a result, finish ignores this
            // cancellation and the earlier outcome is returned.
            pending.finish(new PurchaseResponse(Response.USER_CANCELED, null));
        }
        finally
        {
            // The finally block keeps _pending limited to purchases that are still in progress,
            // whichever way the wait ended.
            synchronized (_pending)
            {
                _pending.remove(pending);
            }
        }
        DpsLog.d(DpsLogCategory.PURCHASING, "Purchase of %s ended with %s", productId, pending.result.response);
        return pending.result;
    }

    @Override
    public List<Receipt> getReceipts()
    {
        List<Receipt> receipts = new ArrayList<Receipt>();
        for (BillingStandIn.Purchase purchase : _billing.getOwnedPurchases())
        {
            receipts.add(toReceipt(purchase));
        }
        return receipts;
    }

    @Override
    public void cancelPurchases()
    {
        synchronized (_pending)
        {
            // Iterating while holding the lock is possible because finish never touches _pending,
            // so purchase threads only block briefly on their own removal.
            for (PendingPurchase pending : _pending)
            {
                pending.finish(new PurchaseResponse(Response.USER_CANCELED, null));
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_PURCHASE && !_billing.handleActivityResult(requestCode, resultCode, data))
        {
            DpsLog.w(DpsLogCategory.PURCHASING, "Purchase result %d was not handled by the store", resultCode);
        }
    }

    private static Receipt toReceipt(BillingStandIn.Purchase purchase)
    {
        return new Receipt(purchase.productId, purchase.orderId, purchase.purchaseToken);
    }

    /** One purchase flow; the first outcome wins. */
    private static class PendingPurchase implements BillingStandIn.PurchaseFinishedListener
    {
        /**
         * The count of one means the first finish releases the waiting thread, and the null check
         * in finish ensures the latch is never counted down again.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Written under finish's lock on the callback or cancelling thread and read without a lock
         * by the purchasing thread after await, which is why it is volatile.
         */
        volatile PurchaseResponse result;

        @Override
        public void onPurchaseFinished(int resultCode, BillingStandIn.Purchase purchase)
        {
            Response response;
            switch (resultCode)
            {
                case BillingStandIn.RESULT_OK:
                    response = Response.OK;
                    break;
                case BillingStandIn.RESULT_USER_CANCELED:
                    response = Response.USER_CANCELED;
                    break;
                case BillingStandIn.RESULT_BILLING_UNAVAILABLE:
                    response = Response.BILLING_UNAVAILABLE;
                    break;
                case BillingStandIn.RESULT_ITEM_ALREADY_OWNED:
                    response = Response.ITEM_ALREADY_OWNED;
                    break;
                default:
                    response = Response.ERROR;
                    break;
            }
            // A receipt is attached only when the store passed a purchase, so cancelled or failed
            // outcomes carry a null receipt.
            finish(new PurchaseResponse(response, purchase != null ? toReceipt(purchase) : null));
        }

        /**
         * The lock together with the null check makes finish a one-time switch: for example, a
         * store callback that arrives after cancelPurchases leaves the USER_CANCELED result in
         * place.
         */
        synchronized void finish(PurchaseResponse response)
        {
            if (result == null)
            {
                result = response;
                latch.countDown();
            }
        }
    }
}
