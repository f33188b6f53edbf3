/*
 * Launches the app against the test content server and registers a resolvable browser for the web
 * link. It then clicks collection cards and taps overlay buttons that it finds by their data id,
 * checking each started intent or change of focus. Most steps are asynchronous, so
 * ContentServer.waitFor polls a condition. Where overlays or navigation must appear, the poll also
 * advances the main looper by 100 ms on each try. Focus is read from the collection fragment found
 * by its tag, and the HTML article's web view client and JS bridge are driven directly.
 */
package com.adobe.ayv.jobs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.content.HtmlAssetView;
import com.adobe.ayv.content.overlays.ButtonOverlayView;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.webview.DpsWebViewClient;
import com.adobe.ayv.webview.DpsWebViewJavascriptInterface;
import com.adobe.ayv.webview.InAppBrowserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: a banner's web link leaves the app, an in-app hyperlink opens the in-app browser, a
 * navto button moves to its article, an HTML article's web view reads the scripts it injects, and
 * a navto and a goto from that article's JS bridge load their targets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksJobTest {
    /**
     * Target of both the banner's web link and the in-app hyperlink, compared with the data of the
     * outside intent and with the in-app browser's URL extra.
     */
    private static final String PRIVACY = "http://localhost:8642/privacy.html";

    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void linksOpenTheirTargets() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        final View root = activity.getWindow().getDecorView();
        ResolveInfo browser = new ResolveInfo(); // the device has a browser
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        // Registering a resolver for ACTION_VIEW on this URL gives the banner's outside link an
        // activity to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY)), browser);

        ContentServer.waitFor(() -> FixedLayoutJobTest.card(root, "Subscribe") != null && FixedLayoutJobTest.card(root, "Fixed Layout") != null);
        FixedLayoutJobTest.card(root, "Subscribe").performClick();
        // getNextStartedActivity removes the intent it returns, so later polls see only the
        // activities started after it.
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(PRIVACY, outside.getDataString());

        FixedLayoutJobTest.card(root, "Fixed Layout").performClick();
        ContentServer.waitFor(() -> {
            // Each try advances the main looper by 100 ms so that posted and delayed UI work runs
            // while the article's overlays load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return overlay(root, "privacy") != null && overlay(root, "to-first") != null;
        });
        FixedLayoutJobTest.tap(activity, overlay(root, "privacy"));
        // the link's action runs on a background executor, then opens on the UI thread
        final Intent[] inApp = new Intent[1];
        // The lambda cannot assign a local variable, so the intent it finds is kept in a
        // one-element array.
        ContentServer.waitFor(() -> (inApp[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(InAppBrowserActivity.class.getName(), inApp[0].getComponent().getClassName());
        assertEquals(PRIVACY, inApp[0].getStringExtra(InAppBrowserActivity.EXTRA_URL));

        FixedLayoutJobTest.tap(activity, overlay(root, "to-first"));
        ContentServer.waitFor(() -> "first".equals(focus(activity)));

        ContentServer.waitFor(() -> !StartApp.find(root, HtmlAssetView.class).isEmpty());
        HtmlAssetView page = StartApp.find(root, HtmlAssetView.class).get(0);
        // The downloaded page's script may not read other local files.
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        // Both values of migrated must inject a script that mentions openInNewWindow, the method
        // the bridge exposes.
        for (boolean migrated : new boolean[] {true, false}) {
            DpsWebViewClient client = new DpsWebViewClient(focusElement(activity).getContentElement(), migrated);
            client.onPageStarted(page, "file:///index.html", null);
            client.onPageFinished(page, "file:///index.html");
            assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("openInNewWindow"));
        }
        // A WEBVIEW log line starting with "Cannot read" would mean that an injected script could
        // not be read.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WEBVIEW")) {
            assertFalse(item.msg, item.msg.startsWith("Cannot read"));
        }

        // The bridge is the object that the web view registered under this name, called here as
        // page script would call it.
        DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadowOf(page).getJavascriptInterface("_adobedps_native_overlay");
        bridge.openInNewWindow("navto://article/second");
        ContentServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "second".equals(focus(activity));
        });
        bridge.openInNewWindow("goto://article/backpage");
        ContentServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "backpage".equals(focus(activity));
        });
        Article backpage = (Article) focusElement(activity).getContentElement();
        // The goto target counts as loaded only once its root folder holds index.html.
        ContentServer.waitFor(() -> backpage.getRoot() != null && new File(backpage.getRoot(), "index.html").exists());
        // Saves a picture of the final screen under target for inspection.
        StartApp.save(root, "target/links.png");
    }

    /** The name of the element in focus in the collection view on top. */
    private static String focus(CollectionActivity activity) {
        CollectionElement element = focusElement(activity);
        // Returns null while there is no collection context or no element in focus.
        return element == null ? null : element.getContentElement().getName();
    }

    private static CollectionElement focusElement(CollectionActivity activity) {
        CollectionFragment fragment = (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag");
        // The context is null until the collection has loaded, which lets the callers poll through
        // the wait.
        return fragment.getCollectionContext() == null ? null : fragment.getCollectionContext().getCollectionElementInFocus();
    }

    private static ButtonOverlayView overlay(View root, String id) {
        // Returns the first overlay button whose data id matches, or null if none is attached yet,
        // so waitFor can keep polling.
        for (ButtonOverlayView view : StartApp.find(root, ButtonOverlayView.class)) {
            if (id.equals(view.getData().id)) {
                return view;
            }
        }
        return null;
    }
}
