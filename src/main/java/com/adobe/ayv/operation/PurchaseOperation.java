/*
 * Buys one product through the purchasing service and records the result with the entitlement
 * service. OK and ITEM_ALREADY_OWNED count as success, and for an already owned item the matching
 * receipt is looked up among the store's receipts. The receipt is then added to the entitlement
 * service, after which non-entitlements are cleared and entitlements for this product refreshed.
 * Each failure path throws so the operation fails, and some first show an alert on the activity's
 * UI thread.
 */
package com.adobe.ayv.operation;

import android.app.AlertDialog;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementException;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.purchasing.PurchasingService;
import com.adobe.ayv.purchasing.Receipt;
import com.adobe.ayv.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void> {

    private final ContentElement<?> _element;
    private final String _productId;
    private final DpsActivity _activity;

    @Inject
    PurchasingService _purchasingService;
    @Inject
    EntitlementService _entitlementService;

    /**
     * The two services are not set here but filled in by member injection, which is why doWork
     * checks the purchasing service.
     */
    protected PurchaseOperation(ContentElement element, final String productId, final DpsActivity activity) {
        super(true);
        this._element = element;
        this._productId = productId;
        _activity = activity;
    }

    @Override
    protected String getThreadDescription() {
        // For element ID abc and product p1 this gives "abc - product#p1".
        return _element.getId() + " - product#" + _productId;
    }

    @Override
    protected void doWork() throws Throwable {
        if(this._purchasingService == null) {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }

        final PurchasingService.PurchaseResponse pr = this._purchasingService.purchase( this._activity, this._productId );

        if ( pr == null ) {
            throw new IOException( "Null purchase response" );
        }
        //If the item was already owned, we will treat it as if it was purchased successfully, as the end result is the same,
        //the user can access the content.
        if ( pr.response != PurchasingService.Response.ITEM_ALREADY_OWNED && pr.response != PurchasingService.Response.OK ) {
        	// Only BILLING_UNAVAILABLE shows an alert, but every failure code throws an
        	// IOException whose message is the response name.
        	if (pr.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
        		alert(MainApplication.getResourceString(2131230735));
        	} 
            throw new IOException( pr.response.toString() );
        }

        //An ITEM_ALREADY_OWNED response may not have a receipt with it, so we query for the receipts.
        if ( pr.response == PurchasingService.Response.ITEM_ALREADY_OWNED ) {
            DpsLog.w( DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()..." );
            // The first receipt with this product ID is attached, and a null list counts as none
            // found.
            List<Receipt> receipts = this._purchasingService.getReceipts();
            if ( receipts != null ) {
                for(Receipt receipt : receipts) {
                    if (this._productId.equals(receipt.productId)) {
                        pr.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                        break;
                    }
                }
            }
            if ( pr.receipt == null ) {
                DpsLog.e( DpsLogCategory.ENTITLEMENT, "No receipt found for %s", this._productId );
                alert( MainApplication.getResourceString( 2131230743 ) );
                throw new IOException( pr.response.toString() );
            }
        }

        try{
           this._entitlementService.addReceipt( pr.receipt );
        } catch ( final EntitlementException ee ) {
            // INVALID_PURCHASE and PROJECT_CONFIGURATION show the service's user-facing message,
            // while other codes show a generic resource string. The exception is rethrown either
            // way.
            switch( ee.getErrorCode() ) {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert( ee.getUserFacingErrorMessage() );
                    break;
                default:
                    alert( MainApplication.getResourceString( 2131230739 ) );
                    break;
            }
            throw ee;
        } catch ( final IOException ie ) {
            // I/O failures get the same generic message as unlisted entitlement codes before being
            // rethrown.
            alert( MainApplication.getResourceString( 2131230739 ) );
            throw ie;
        }

        // Runs only after the receipt was accepted, and refreshes just this product.
        this._entitlementService.clearNonEntitlements();
        this._entitlementService.refreshEntitlements(Arrays.asList(_productId));
    }

    private void alert( final String message ) {
        // A null message shows nothing. Otherwise the dialog is built on the UI thread whatever
        // thread doWork runs on, and its button has no listener, so it only dismisses.
        if ( message != null ) {
            _activity.runOnUiThread( new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder( _activity ).setMessage( message )
                        .setPositiveButton( 2131230744, null )
                        .show();
                }
            } );
        }
    }

}
