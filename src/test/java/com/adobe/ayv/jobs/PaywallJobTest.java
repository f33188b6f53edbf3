/*
 * Takes one protected article through the paywall and its purchase paths, then a metered article
 * through previews, editing the served sample files between steps. buy taps the paywall's buy
 * button, waits for the offer dialog fragment and clicks its first offer. paywall and card find
 * views by their shown title, so the checks go by what is on screen. BillingStandIn and
 * purchases.json are set up in turn, so the three buys differ only in what the store owns and what
 * the server lists.
 */
package com.adobe.ayv.jobs;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.paywall.PaywallDialogFragment;
import com.adobe.ayv.collectionview.paywall.PaywallView;
import com.adobe.ayv.entitlement.ArticlePreviewResponse;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.android.vending.billing.BillingStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the protected article shows the paywall; buying through the unpaid store leaves it
 * shut, and so does a store purchase the server does not list; a listed one opens it where it
 * is. A metered article shows the paywall with previews off, and with one preview left it opens
 * and consumes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaywallJobTest {
    /**
     * The product id of the offer that is bought. The owned purchase and the purchases.json entry
     * must both use it for the last buy to open the article.
     */
    private static final String PRODUCT = "com.example.sample.members";

    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void paywallOpensOnListedPurchaseAndForPreview() throws Exception {
        // Before launch, Second Article is made metered by inserting accessState into its JSON
        // next to its version field.
        replace("articles/second.json", "\"version\": \"1\",", "\"version\": \"1\", \"accessState\": \"metered\",");
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> card(root, "Members Only") != null);
        // The article is taken from the card before the click, so its entitlement and root can
        // still be checked once the paywall has gone.
        final Article article = (Article) card(root, "Members Only").getCollectionElement().getContentElement();
        card(root, "Members Only").performClick();
        ContentServer.waitFor(() -> paywall(root, "Members Only") != null);
        StartApp.save(root, "target/paywall.png");

        buy(activity, root);
        // The first buy has no owned purchase. Waiting at least two seconds, and for the dialog to
        // close, lets any late result land before the article is checked as still shut.
        long until = System.currentTimeMillis() + 2000;
        ContentServer.waitFor(() -> System.currentTimeMillis() > until
                && activity.getSupportFragmentManager().findFragmentByTag("PaywallDialogFragment") == null);
        assertFalse(article.isEntitled());
        assertNotNull(paywall(root, "Members Only"));
        // Not entitled also means nothing was downloaded: the root is unset or has no index.html.
        assertTrue(article.getRoot() == null || !new File(article.getRoot(), "index.html").exists());

        // Owned at the store, but the server was not told of it: its receipt is refused.
        BillingStandIn.getInstance().addOwnedPurchase(new BillingStandIn.Purchase(PRODUCT, "order-1", "ptok-1"));
        buy(activity, root);
        // The refused receipt is reported in an alert carrying the invalid-purchase message, which
        // is dismissed before the next buy.
        ContentServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.entitlement_error_invalid_purchase),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(article.isEntitled());

        // Listed, as the store confirms it: the purchase opens the article where it is.
        Files.write(new File(server.getRoot(), "purchases.json").toPath(), ("{\"purchases\": [{\"productId\": \"" + PRODUCT
                + "\", \"orderId\": \"order-1\", \"purchaseToken\": \"ptok-1\"}]}").getBytes(StandardCharsets.UTF_8));
        buy(activity, root);
        // Opening where it is means the paywall goes away and the article's index.html lands on
        // disk without the reader leaving the article.
        ContentServer.waitFor(() -> paywall(root, "Members Only") == null
                && article.getRoot() != null && new File(article.getRoot(), "index.html").exists());
        assertTrue(article.isEntitled());
        StartApp.save(root, "target/members.png");

        // Metered, not entitled: previews off show the paywall; with one left it opens and uses it.
        activity.onBackPressed();
        ContentServer.waitFor(() -> card(root, "Second Article") != null);
        final Article second = (Article) card(root, "Second Article").getCollectionElement().getContentElement();
        card(root, "Second Article").performClick();
        ContentServer.waitFor(() -> paywall(root, "Second Article") != null);
        // Previews are turned on and the threshold is cut to 1 while the paywall shows. The
        // article is then left and reopened so the next visit meets the new settings.
        replace("entitlement.json", "\"enabled\": false", "\"enabled\": true");
        replace("entitlement.json", "\"threshold\": 3", "\"threshold\": 1");
        activity.onBackPressed();
        ContentServer.waitFor(() -> card(root, "Second Article") != null);
        card(root, "Second Article").performClick();
        ContentServer.waitFor(() -> paywall(root, "Second Article") == null
                && second.getRoot() != null && new File(second.getRoot(), "index.html").exists());
        // The entitlement service from the application graph holds the preview state. The opened
        // article's id must be among the consumed ones and none may remain: one allowed minus one
        // used leaves 0.
        ArticlePreviewResponse preview = MainApplication.getApplication().getApplicationGraph()
                .get(EntitlementService.class).getArticlePreview();
        assertTrue(preview.consumedPreviews.contains(second.getId()));
        assertEquals(0, preview.remainingPreviews);
    }

    /** Buy on the shown paywall, then the first offer. */
    private static void buy(CollectionActivity activity, View root) throws Exception {
        // This always looks for the Members Only paywall, so buy only works on that article.
        paywall(root, "Members Only").findViewById(R.id.paywall_buy).performClick();
        ContentServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PaywallDialogFragment") != null);
        // The offers list belongs to the AlertDialog of the paywall dialog fragment. It fills only
        // after the offers load, hence the wait for a first child.
        ListView offers = ((AlertDialog) ((PaywallDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PaywallDialogFragment")).getDialog()).getListView();
        ContentServer.waitFor(() -> offers.getChildCount() > 0);
        offers.performItemClick(offers.getChildAt(0), 0, 0);
    }

    /** The shown paywall over the article with the given title. */
    private static PaywallView paywall(View root, String title) {
        for (PaywallView paywall : StartApp.find(root, PaywallView.class)) {
            // Matches on the paywall's own title text, so null comes back until that paywall is
            // laid out.
            if (title.contentEquals(((TextView) paywall.findViewById(R.id.paywall_title)).getText())) {
                return paywall;
            }
        }
        return null;
    }

    /** Edits a file of the served sample. */
    private void replace(String file, String from, String to) throws Exception {
        Path path = new File(server.getRoot(), file).toPath();
        // Replaces every occurrence of from in the whole file, reading and writing UTF-8. If from
        // is missing, the file is written back unchanged and no error is raised.
        Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** The shown card whose title is the given text. */
    private static CardView card(View root, String title) {
        for (CardView card : StartApp.find(root, CardView.class)) {
            // Cards not yet bound to a collection element are skipped, and the match on the
            // content element's title is exact and case-sensitive.
            if (card.getCollectionElement() != null && title.equals(card.getCollectionElement().getContentElement().getTitle())) {
                return card;
            }
        }
        return null;
    }
}
