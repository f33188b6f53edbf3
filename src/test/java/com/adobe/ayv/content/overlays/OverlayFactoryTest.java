/*
 * Parses one fixed-layout article XML holding every overlay kind, passes each overlay to
 * OverlayFactory.contentForOverlay and checks the class of the view returned. A collection screen
 * is launched first because the factory is given a live CollectionContext. The factory itself is
 * reached by injecting a BackgroundAudioService. Results are keyed by overlay id, so the test
 * asserts both the class for each id and the whole set of ids, then checks what a few views carry.
 */
package com.adobe.ayv.content.overlays;

import android.content.Intent;
import android.net.Uri;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.OpenLinkAction;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.parser.ArticleXmlReader;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.content.overlays.web.WebOverlayView;
import com.adobe.ayv.model.Article;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * OverlayFactory gives each overlay kind of an article XML its view, in the collection context of
 * a running collection screen, as the fixed-layout article reader asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayFactoryTest {
    @Rule
    public ContentServer server = new ContentServer();

    /**
     * One tile holds twelve top-level overlays. The image nested inside the multistate overlay's
     * state is not expected as its own entry, as the final key-set check confirms.
     */
    private static final String ARTICLE = "<article><tile index=\"0\">"
            + "<content href=\"page.png\" width=\"320\" height=\"480\"/>"
            + "<overlay type=\"image\" id=\"image\" x=\"0\" y=\"0\" width=\"10\" height=\"10\" description=\"Photo\"><asset href=\"a.png\"/></overlay>"
            + "<overlay type=\"image\" id=\"thumbed\" width=\"10\" height=\"10\" description=\"Thumbed\"><asset href=\"a.png\"/><thumbnail href=\"t.png\"/></overlay>"
            + "<overlay type=\"image\" id=\"pdf\" width=\"10\" height=\"10\"><asset href=\"a.pdf\" page=\"0\"/></overlay>"
            + "<overlay type=\"hyperlink\" id=\"link\" x=\"1\" y=\"2\" width=\"30\" height=\"10\" url=\"http://localhost:8642/privacy.html\" openInApp=\"true\"/>"
            + "<overlay type=\"button\" id=\"button\" width=\"10\" height=\"10\"><normal href=\"b.png\"/><click url=\"navto://article/first\"/></overlay>"
            + "<overlay type=\"multistate\" id=\"slides\" width=\"10\" height=\"10\"><state name=\"one\">"
            + "<overlay type=\"image\" id=\"slide\" width=\"10\" height=\"10\"><asset href=\"s.png\"/></overlay></state></overlay>"
            + "<overlay type=\"scrollableframe\" id=\"frame\" width=\"10\" height=\"10\"/>"
            + "<overlay type=\"imagesequence\" id=\"spin\" width=\"10\" height=\"10\"><frame href=\"f0.png\"/><frame href=\"f1.png\"/></overlay>"
            + "<overlay type=\"imagepan\" id=\"pan\" width=\"10\" height=\"10\"><asset href=\"p.png\" width=\"40\" height=\"10\"/></overlay>"
            + "<overlay type=\"video\" id=\"video\" width=\"10\" height=\"10\" href=\"clip.mp4\"/>"
            + "<overlay type=\"audio\" id=\"audio\" width=\"10\" height=\"10\" href=\"sound.mp3\"/>"
            + "<overlay type=\"webview\" id=\"web\" width=\"10\" height=\"10\" href=\"w.html\"/>"
            + "</tile></article>";

    private static CollectionContext context(CollectionActivity activity) {
        CollectionFragment fragment = (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag");
        // Returns null until the fragment exists and has created its view; only then is the
        // collection context asked for.
        return fragment == null || fragment.getView() == null ? null : fragment.getCollectionContext();
    }

    @Test
    public void eachOverlayKindGetsItsView() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        // Waits for the screen's collection context, since every view below is built in it.
        ContentServer.waitFor(() -> context(activity) != null);
        CollectionContext context = context(activity);

        // The graph hands the factory out by injection only, as into the article controllers.
        BackgroundAudioService holder = new BackgroundAudioService();
        // Injection fills the service's _overlayFactory field. The service is never started here
        // and serves only as a holder.
        MainApplication.getApplication().getApplicationGraph().inject(holder);
        OverlayFactory factory = holder._overlayFactory;
        ArticleXmlReader reader = MainApplication.getApplication().getApplicationGraph().get(ArticleXmlReader.class);
        // A new Article with no loaded content is passed as the owner of every overlay.
        Article article = new Article();
        final Map<String, Object> values = new HashMap<>();
        // A map-backed data store, so whatever an overlay saves with put can be read back with get
        // within this test.
        IOverlayDataStore store = new IOverlayDataStore() {
            public Object get(String id) { return values.get(id); }
            public void put(String id, Object value) { values.put(id, value); }
        };

        // The LinkedHashMap keeps XML order so failures read in sequence; the key-set comparison
        // below ignores order anyway.
        Map<String, Class<?>> expected = new LinkedHashMap<>();
        expected.put("image", ImageOverlayView.class);
        expected.put("thumbed", CrossfadeOverlayView.class);
        expected.put("pdf", CrossfadeOverlayView.class);
        expected.put("link", ButtonOverlayView.class);
        expected.put("button", ButtonOverlayView.class);
        expected.put("slides", MultiStateOverlayView.class);
        expected.put("frame", ScrollableFrameOverlayView.class);
        expected.put("spin", ImageSequenceOverlayView.class);
        expected.put("pan", ImagePanOverlayView.class);
        expected.put("video", VideoOverlayView.class);
        expected.put("audio", AudioOverlayView.class);
        expected.put("web", WebOverlayView.class);

        Map<String, IOverlayView> views = new LinkedHashMap<>();
        for (Overlay overlay : reader.readArticleXml(new ByteArrayInputStream(ARTICLE.getBytes(StandardCharsets.UTF_8)),
                null, new File("/data/article"), false).overlays) {
            // Each id maps to the view built for it. A repeated id would overwrite an earlier
            // entry, and the key-set check would then fail.
            views.put(overlay.id, factory.contentForOverlay(context, article, overlay, store));
        }
        for (Map.Entry<String, Class<?>> entry : expected.entrySet()) {
            // The id is the assertion message, so a failure names the overlay whose view class
            // differs.
            assertEquals(entry.getKey(), entry.getValue(), views.get(entry.getKey()).getClass());
        }
        assertEquals(expected.keySet(), views.keySet());

        // The description goes on the outermost view; a hyperlink becomes a button opening its URL.
        assertEquals("Photo", views.get("image").getView().getContentDescription());
        // A thumbnail wraps the images in a CrossfadeOverlayView, and the description is expected
        // on that outer view.
        assertEquals("Thumbed", views.get("thumbed").getView().getContentDescription());
        // The view built for the hyperlink returns a ButtonOverlay from getData, keeping the XML
        // id and the width of 30.
        ButtonOverlay link = (ButtonOverlay) views.get("link").getData();
        assertEquals("link", link.id);
        assertEquals(30, link.bounds.width());
        // The first binding's action is an OpenLinkAction: its uri is the parsed url attribute and
        // its openInApplication follows openInApp.
        OpenLinkAction action = (OpenLinkAction) link.bindings.get(0).action;
        assertEquals(Uri.parse("http://localhost:8642/privacy.html"), action.uri);
        assertEquals(true, action.openInApplication);
    }
}
