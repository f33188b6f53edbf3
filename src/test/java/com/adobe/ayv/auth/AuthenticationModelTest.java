/*
 * Drives AuthenticationModel through a full sign-in sequence on the embedded ContentServer and
 * watches one protected article's entitlement follow it. The article is fetched over HTTP and
 * built by the graph's parser and EntityFactory. The model's change signal is recorded into a
 * list. Each signIn or refreshEntitlements operation is awaited until done before any state is
 * checked. The steps depend on their order: signed out, a rejected password, a reader without the
 * product, then the owner.
 */
package com.adobe.ayv.auth;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.HttpUtils;
import com.squareup.okhttp.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dagger.ObjectGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in through the app's own path against the content server, and what it means for the
 * protected sample article "members" (product com.example.sample.members, owned by reader@ only).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationModelTest {
    @Rule
    public ContentServer server = new ContentServer();

    /** The model's property changes, as "name=newValue"; the handler is a field as signals hold handlers weakly. */
    private final List<String> changes = new CopyOnWriteArrayList<String>();
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> handler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> list) {
            for (PropertyChange<AuthenticationModel> change : list) {
                // Several changes can arrive in one dispatch; all are appended in the order given.
                changes.add(change.getPropertyName() + "=" + change.getNewValue());
            }
        }
    };

    /** The delivered article, as the app builds it. */
    private static Article fetchArticle(ObjectGraph graph, String name) throws Exception {
        HttpUtils http = graph.get(HttpUtils.class);
        String url = graph.get(SettingsService.class).createDeliveryUrl("/publication/sample-project/article/" + name);
        // The request uses the app's own HttpUtils client and request builder, and the response
        // body stream goes straight to parseArticle.
        Response response = http.getHttpClient().newCall(http.createRequestBuilder().url(url).get().build()).execute();
        // EntityFactory turns the parsed entity into the Article whose entitlement methods the
        // test exercises.
        return graph.get(EntityFactory.class).getOrCreateArticle(
                graph.get(EntityDeliveryServiceParser.class).parseArticle(response.body().byteStream()));
    }

    private static void runToEnd(Operation<?> operation) throws Exception {
        // Blocks by polling isDone through ContentServer.waitFor. It does not tell completion from
        // failure, so callers assert getState themselves where that matters.
        ContentServer.waitFor(operation::isDone);
    }

    @Test
    public void signInDecidesTheProtectedArticle() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // The handler is created only to reach its _authenticationModel field; null is passed for
        // its argument.
        AuthenticationHandler handlerOfDialog = graph.get(AuthenticationHandlerFactory.class).createAuthenticationHandler(null);
        AuthenticationModel auth = handlerOfDialog._authenticationModel; // the graph's singleton
        auth.getChangedSignal().add(handler);

        Article members = fetchArticle(graph, "members");
        assertEquals(AccessState.PROTECTED, members.getAccessState());

        // Signed out: the server is asked, and refuses.
        assertFalse(auth.isSignedIn());
        runToEnd(members.refreshEntitlements());
        // hasEntitlement true together with isEntitled false means an answer is held and that
        // answer is a refusal.
        assertTrue(members.hasEntitlement());
        assertFalse(members.isEntitled());

        // A wrong password is a rejection (the operation completes), not a failure.
        Operation<?> wrong = auth.signIn("reader@example.com", "wrong");
        runToEnd(wrong);
        assertEquals(OperationState.COMPLETED, wrong.getState());
        assertFalse(auth.isSignedIn());
        // The rejected attempt dispatched no isSignedIn=true change, so the recorded list still
        // lacks it.
        assertFalse(changes.contains("isSignedIn=true"));

        // A reader who owns nothing: signed in; the signed-out answer was dropped, asked again, refused.
        Operation<?> guest = auth.signIn("guest@example.com", "guest");
        runToEnd(guest);
        assertEquals(OperationState.COMPLETED, guest.getState());
        assertTrue(auth.isSignedIn());
        assertTrue(changes.contains("isSignedIn=true"));
        assertFalse(members.hasEntitlement());
        runToEnd(members.refreshEntitlements());
        assertFalse(members.isEntitled());

        // The reader who owns the product is entitled.
        runToEnd(auth.signIn("reader@example.com", "secret"));
        runToEnd(members.refreshEntitlements());
        assertTrue(members.isEntitled());
    }
}
