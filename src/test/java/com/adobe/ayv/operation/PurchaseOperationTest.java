/*
 * Fetches the members article from the ContentServer rule and builds it through the delivery
 * parser and the entity factory, all taken from the application's object graph. It then buys
 * PRODUCT twice through Article.purchase and checks the returned operation, the EntitlementService
 * and the article's own entitlement each time. The second attempt can only succeed because of the
 * state set up before it: an owned purchase registered with BillingStandIn and a purchases.json
 * file written under the server's root that lists the same product, order and token.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.purchasing.GooglePurchasingService;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.HttpUtils;
import com.android.vending.billing.BillingStandIn;
import com.squareup.okhttp.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Buying the protected sample article's product through the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOperationTest {
    /**
     * Used in both purchase calls and again in the owned purchase and purchases.json, so all four
     * must carry the same id.
     */
    private static final String PRODUCT = "com.example.sample.members";

    /**
     * JUnit applies this rule around each test method, so the server and its root folder exist
     * only while the test runs.
     */
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void unpaidPurchaseGrantsNothingOwnedOneDoes() throws Exception {
        // Every service below is fetched from this one graph, so they share the application's
        // configuration.
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        EntitlementService entitlements = graph.get(EntitlementService.class);
        HttpUtils http = graph.get(HttpUtils.class);
        String url = graph.get(SettingsService.class).createDeliveryUrl("/publication/sample-project/article/members");
        // A synchronous call through the app's own client and request builder, so the request
        // carries whatever the builder adds.
        Response response = http.getHttpClient().newCall(http.createRequestBuilder().url(url).get().build()).execute();
        // Going through getOrCreateArticle gives the factory's Article for this descriptor, which
        // is the object whose isEntitled() is checked.
        Article members = graph.get(EntityFactory.class).getOrCreateArticle(
                graph.get(EntityDeliveryServiceParser.class).parseArticle(response.body().byteStream()));

        // The store screen never completes (nothing paid): the purchase fails, no receipt, nothing entitled.
        // No activity: the stand-in store shows no screen, and this path shows no alert.
        PurchaseOperation unpaid = members.purchase(PRODUCT, null);
        assertTrue(unpaid._purchasingService instanceof GooglePurchasingService); // the GooglePlay marketplace has a store
        // The purchase finishes on another thread, so the state is read only after waitFor sees
        // isDone() return true.
        ContentServer.waitFor(unpaid::isDone);
        assertEquals(OperationState.FAILED, unpaid.getState());
        // The failure's message carries the billing response name.
        assertEquals("USER_CANCELED", unpaid.getThrowable().getMessage());
        assertTrue(entitlements.getEntitlements().isEmpty());
        assertFalse(members.isEntitled());

        // Owned at the store (bought elsewhere) and listed for the server: its receipt is sent and
        // the device is entitled.
        BillingStandIn.getInstance().addOwnedPurchase(new BillingStandIn.Purchase(PRODUCT, "order-1", "ptok-1"));
        // The productId, orderId and purchaseToken repeat the owned purchase added above, so the
        // server lists the same receipt the store returns.
        Files.write(new File(server.getRoot(), "purchases.json").toPath(), ("{\"purchases\": [{\"productId\": \"" + PRODUCT
                + "\", \"orderId\": \"order-1\", \"purchaseToken\": \"ptok-1\"}]}").getBytes(StandardCharsets.UTF_8));
        // This is the same article object as in the first attempt, so its entitlement flips from
        // false to true.
        PurchaseOperation owned = members.purchase(PRODUCT, null);
        ContentServer.waitFor(owned::isDone);
        assertEquals(OperationState.COMPLETED, owned.getState());
        assertTrue(members.isEntitled());
    }
}
