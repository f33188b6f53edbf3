/*
 * Shows a dialog of the offers for one content element and its collection and starts the purchase
 * of the one the reader picks. showOffers hands the elements in through fields before show,
 * onCreate injects the services and dismisses a dialog that has lost them, and onCreateDialog
 * builds the list from the entitlement service. The chosen purchase runs as an operation on the
 * background executor.
 */
package com.adobe.ayv.collectionview.paywall;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.PurchaseOperation;
import com.adobe.ayv.utils.DpsActivity;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Lists the offers of the element and of its collection; choosing one starts its purchase. The
 * purchase result reaches the reader through PurchaseOperation's alerts and the entitlements.
 */
public class PaywallDialogFragment extends DialogFragment
{
    /**
     * The tag under which the fragment manager keeps the dialog.
     */
    private static final String TAG = "PaywallDialogFragment";

    @Inject
    EntitlementService _entitlementService;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;

    private Collection _collection;
    private ContentElement<?> _contentElement;

    /**
     * The fields are set directly, not as fragment arguments, so they are lost whenever the system
     * re-creates the fragment; collection may be null.
     */
    public static void showOffers(FragmentActivity activity, Collection collection, ContentElement<?> contentElement)
    {
        PaywallDialogFragment fragment = new PaywallDialogFragment();
        fragment._collection = collection;
        fragment._contentElement = contentElement;
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Injection has to come before onCreateDialog, which calls the entitlement service.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The elements are not saved with the state; a re-created dialog has nothing to offer.
        if (_contentElement == null)
        {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Parallel lists: the same index gives an offer and the element it belongs to, so a click
        // buys for the right owner.
        final List<ContentElement<?>> owners = new ArrayList<ContentElement<?>>();
        final List<EntitlementService.Offer> offers = new ArrayList<EntitlementService.Offer>();
        if (_contentElement != null)
        {
            // Element offers come first, then collection offers: two article offers and one
            // collection offer give rows 0 and 1 for the article and row 2 for the collection. A
            // null collection is skipped.
            for (ContentElement<?> element : new ContentElement<?>[] { _contentElement, _collection })
            {
                if (element == null)
                {
                    continue;
                }
                for (EntitlementService.Offer offer : _entitlementService.getOffers(element))
                {
                    owners.add(element);
                    offers.add(offer);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.paywall_offers_title);
        // With no offers from either element, including the dismissed case without a content
        // element, the dialog only says so and closes on OK.
        if (offers.isEmpty())
        {
            builder.setMessage(R.string.paywall_no_offers).setPositiveButton(R.string.ok, null);
        }
        else
        {
            String[] labels = new String[offers.size()];
            for (int i = 0; i < labels.length; i++)
            {
                labels[i] = offers.get(i).label;
            }
            // which is the row index, valid in both parallel lists because the labels were built
            // in the same order.
            builder.setItems(labels, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    purchase(owners.get(which), offers.get(which).productId);
                }
            });
        }
        return builder.create();
    }

    private void purchase(ContentElement<?> element, String productId)
    {
        // The activity is cast to DpsActivity, so the dialog has to be shown from one or the cast
        // throws.
        PurchaseOperation operation = _operationFactory.createPurchaseOperation(element, productId, (DpsActivity) getActivity());
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            // Each click builds a new operation, so a double start is not expected; it is logged
            // as a warning and the purchase is not retried.
            DpsLog.w(DpsLogCategory.PURCHASING, e, "Unexpected double start");
        }
    }
}
