/*
 * Runs the whole app against the test content server with the stored analytics opt-in set, then
 * opens the first article from its card. It reads back the hits recorded by the analytics library,
 * waiting for the article view hit because it arrives only after the click. It then checks the
 * collection and article fields of each event, and that every tracked state carries the opt-in
 * privacy status.
 */
package com.adobe.ayv.jobs;

import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 15: starting the app, showing a collection and opening an article reach the analytics library, with the reader's stored opt-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void appCollectionAndArticleEvents() throws Exception {
        // The preference is stored before launch so the app finds the opt-in when it starts up.
        MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class)
                .setBoolean(R.string.analytics_optin_status_key, true);
        CollectionActivity activity = StartApp.launch();
        View root = activity.getWindow().getDecorView();
        // Cards appear only after the collection has loaded, so clicking before the card exists
        // would find nothing.
        ContentServer.waitFor(() -> card(root, "First Article") != null);
        card(root, "First Article").performClick();
        ContentServer.waitFor(() -> hit(Analytics.getTrackedStates(), "ArticleView") != null);
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

        assertNotNull(hit(Analytics.getTrackedActions(), "AppStartup").data.get("dps.app."));
        assertEquals("home", hit(Analytics.getTrackedStates(), "CollectionOpen").data.get("dps.col.name"));
        assertEquals("home", hit(Analytics.getTrackedStates(), "CollectionView").data.get("dps.col.name"));
        assertEquals("first", hit(Analytics.getTrackedActions(), "ArticleClick").data.get("dps.article.name"));
        Analytics.Hit view = hit(Analytics.getTrackedStates(), "ArticleView");
        assertEquals("First Article", view.data.get("dps.article.title"));
        assertEquals("home", view.data.get("dps.col.name"));
        // Every state hit must have been sent under opt-in, not just the last one; the hit's text
        // becomes the failure message.
        for (Analytics.Hit state : Analytics.getTrackedStates()) {
            assertEquals(state.toString(), MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, state.privacyStatus);
        }
    }

    /** The first hit of the given event (a state's dps.event, an action's name). */
    private static Analytics.Hit hit(List<Analytics.Hit> hits, String event) {
        for (Analytics.Hit hit : hits) {
            // A state carries its event under dps.event while an action carries it as its name, so
            // one lookup serves both lists. The result is null when no hit matches.
            if (event.equals(hit.data.get("dps.event")) || event.equals(hit.name)) {
                return hit;
            }
        }
        return null;
    }

    /** The shown card whose title is the given text. */
    private static CardView card(View root, String title) {
        for (CardView card : StartApp.find(root, CardView.class)) {
            // Cards not yet bound to an element have no collection element and are skipped.
            if (card.getCollectionElement() != null && title.equals(card.getCollectionElement().getContentElement().getTitle())) {
                return card;
            }
        }
        return null;
    }
}
