package com.adobe.ayv.jobs;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.R;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.auth.AuthenticationFragment;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.paywall.PaywallDialogFragment;
import com.adobe.ayv.collectionview.paywall.PaywallView;
import com.adobe.ayv.model.Article;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 11: the protected article shows the paywall; buying through the unpaid store leaves it
 * shut; once the reader who owns the product signs in, it opens and its files are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaywallJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void paywallStaysAfterUnpaidPurchaseAndOpensForOwner() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ContentServer.waitFor(() -> card(root, "Members Only") != null);
        final Article article = (Article) card(root, "Members Only").getCollectionElement().getContentElement();
        card(root, "Members Only").performClick();
        ContentServer.waitFor(() -> !StartApp.find(root, PaywallView.class).isEmpty()
                && root.findViewById(R.id.paywall_buy).isShown());
        StartApp.save(root, "target/paywall.png");

        root.findViewById(R.id.paywall_buy).performClick();
        ContentServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PaywallDialogFragment") != null);
        ListView offers = ((AlertDialog) ((PaywallDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PaywallDialogFragment")).getDialog()).getListView();
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        long until = System.currentTimeMillis() + 2000;
        ContentServer.waitFor(() -> System.currentTimeMillis() > until
                && activity.getSupportFragmentManager().findFragmentByTag("PaywallDialogFragment") == null);
        assertFalse(article.isEntitled());
        assertFalse(StartApp.find(root, PaywallView.class).isEmpty());
        assertTrue(article.getRoot() == null || !new File(article.getRoot(), "index.html").exists());

        root.findViewById(R.id.paywall_sign_in).performClick();
        ContentServer.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AuthenticationFragment") != null);
        AlertDialog signIn = (AlertDialog) ((AuthenticationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AuthenticationFragment")).getDialog();
        ((EditText) signIn.findViewById(R.id.auth_email)).setText("reader@example.com");
        ((EditText) signIn.findViewById(R.id.auth_password)).setText("secret");
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ContentServer.waitFor(() -> StartApp.find(root, PaywallView.class).isEmpty()
                && new File(article.getRoot(), "index.html").exists());
        assertTrue(article.isEntitled());
        StartApp.save(root, "target/members.png");
    }

    /** The shown card whose title is the given text. */
    private static CardView card(View root, String title) {
        for (CardView card : StartApp.find(root, CardView.class)) {
            if (card.getCollectionElement() != null && title.equals(card.getCollectionElement().getContentElement().getTitle())) {
                return card;
            }
        }
        return null;
    }
}
