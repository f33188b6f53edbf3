/*
 * Checks the article readers against XML input: ArticleXmlReader over an article file plus an
 * overlays file from test resources, FolioXmlReader over an inline Folio.xml, and
 * ArticleManifestXmlReader over inline manifests. Each positive test asserts the model fields the
 * views read, and each negative list feeds malformed input that must end in
 * ArticleReaderException. Every asset path is checked against ROOT, so a relative href and its
 * file Uri must agree.
 */
package com.adobe.ayv.articlemodel.parser;

import android.app.Application;
import android.graphics.Rect;
import android.net.Uri;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.HtmlAsset;
import com.adobe.ayv.articlemodel.HyperlinkOverlay;
import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.ImagePanOverlay;
import com.adobe.ayv.articlemodel.ImageSequenceOverlay;
import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.OnEventOverlayBinding;
import com.adobe.ayv.articlemodel.OpenLinkAction;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.PdfAsset;
import com.adobe.ayv.articlemodel.RasterAsset;
import com.adobe.ayv.articlemodel.ScrollableFrameOverlay;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.articlemodel.WebviewOverlay;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The XML readers of an article (manifest.xml, article and overlays XML, Folio.xml) turning the
 * formats of the README's Formats section into the model the views read. A plain Application
 * is enough: the readers need the platform's pull parser, Uri and Rect, not the app graph.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleXmlReaderTest {
    private static final File ROOT = new File("/data/article");

    private static InputStream xml(String text) {
        // UTF-8 bytes match the encoding that the manifest test declares in its prolog.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Compares the exact class rather than instanceof, so a subclass of the expected kind fails;
     * the Uri must equal ROOT joined with href, and the size must equal the given width and
     * height.
     */
    private static void assertAsset(Asset asset, Class<?> kind, String href, int width, int height) {
        assertEquals(kind, asset.getClass());
        assertEquals(href, asset.source);
        assertEquals(Uri.fromFile(new File(ROOT, href)), asset.uri);
        assertEquals(new Dimension(width, height), asset.size);
    }

    /**
     * Reduces assets to their hrefs in order, so list order is checked too.
     */
    private static List<String> sources(List<Asset> assets) {
        List<String> result = new ArrayList<String>();
        for (Asset asset : assets) {
            result.add(asset.source);
        }
        return result;
    }

    @Test
    public void articleAndOverlaysXmlGiveTilesInIndexOrderWithEveryOverlayKind() throws Exception {
        // Resources load relative to this class's package, so Article.xml and Overlays.xml sit
        // beside it among the test resources.
        ArticleDescriptor article = new ArticleXmlReader().readArticleXml(
                getClass().getResourceAsStream("Article.xml"), getClass().getResourceAsStream("Overlays.xml"),
                ROOT, false);

        // Two tiles, read by index: tile 0 is a raster page with a thumbnail, tile 1 a PDF page.
        assertEquals(2, article.tileDatas.size());
        TileData tile0 = article.tileDatas.get(0);
        TileData tile1 = article.tileDatas.get(1);
        assertAsset(tile0.content, RasterAsset.class, "pages/page0.jpg", 1024, 768);
        assertAsset(tile0.browseThumbnail, RasterAsset.class, "pages/thumb0.jpg", 256, 192);
        assertAsset(tile1.content, PdfAsset.class, "pages/page1.pdf", 1024, 768);
        // pageIndex is kept as given, 2 here, while the tile itself sits at position 1.
        assertEquals(2, ((PdfAsset) tile1.content).pageIndex);

        // The unknown element (with an unknown overlay type inside) is skipped whole.
        List<Overlay> overlays = tile0.overlays;
        // Ten overlays on tile 0 in document order, taken as indices 0 to 9 below; the skipped
        // element adds none.
        assertEquals(10, overlays.size());

        ImageOverlay image = (ImageOverlay) overlays.get(0);
        assertEquals("photo", image.id);
        // Rect takes left, top, right and bottom, so this image is 400 by 300 at (40, 60), the
        // same size as its asset.
        assertEquals(new Rect(40, 60, 440, 360), image.bounds);
        assertEquals("Photo", image.contentDescriptionForAutomation);
        assertAsset(image.asset, RasterAsset.class, "img/photo.jpg", 400, 300);
        assertAsset(image.thumbnail, RasterAsset.class, "img/photo-small.jpg", 100, 75);

        HyperlinkOverlay link = (HyperlinkOverlay) overlays.get(1);
        assertEquals(new Rect(40, 400, 240, 440), link.bounds);
        assertEquals(Uri.parse("http://localhost:8080/more.html"), link.uri);
        assertTrue(link.requestNavigationConfirmation);
        // Both flags read true here, while the button's action below reads
        // requestNavigationConfirmation as false.
        assertTrue(link.openInApplication);
        // The up state keeps its bare href, while the down state is checked as a Uri under ROOT.
        assertEquals("img/link-up.png", link.upStateAssetSource);
        assertEquals(Uri.fromFile(new File(ROOT, "img/link-down.png")), link.downStateAssetUri);

        ButtonOverlay button = (ButtonOverlay) overlays.get(2);
        assertAsset(button.normalAsset, RasterAsset.class, "img/button.png", 120, 40);
        assertEquals("img/button-down.png", button.downAsset.source);
        assertEquals(1, button.bindings.size());
        assertEquals(OnEventOverlayBinding.Type.CLICK, button.bindings.get(0).type);
        OpenLinkAction click = (OpenLinkAction) button.bindings.get(0).action;
        assertEquals(Uri.parse("navto://relative/next-article"), click.uri);
        assertFalse(click.requestNavigationConfirmation);

        // States keep the article's order (the first is shown first), each with its own children.
        MultiStateOverlay slides = (MultiStateOverlay) overlays.get(3);
        assertTrue(slides.autoStart);
        assertEquals(1000, slides.autoStartDelay);
        // The keySet order puts "second" before "first", so states follow the XML, not their
        // names.
        assertEquals(Arrays.asList("second", "first"), new ArrayList<String>(slides.states.keySet()));
        ImageOverlay slide2 = (ImageOverlay) slides.states.get("second").children.get(0);
        assertEquals("slide2", slide2.id);
        // A 0 by 0 size is expected for this slide's asset, as for the Folio thumbnail below.
        assertAsset(slide2.asset, RasterAsset.class, "img/slide2.jpg", 0, 0);
        assertEquals("slide1", slides.states.get("first").children.get(0).id);

        ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlays.get(4);
        assertEquals(1, frame.children.size());
        assertEquals(new Rect(0, 0, 300, 900), frame.children.get(0).bounds);

        ImageSequenceOverlay spin = (ImageSequenceOverlay) overlays.get(5);
        assertTrue(spin.autoStart);
        // Sequence frames keep their order, spin0 before spin1.
        assertEquals(Arrays.asList("img/spin0.jpg", "img/spin1.jpg"), sources(spin.assets));

        ImagePanOverlay pan = (ImagePanOverlay) overlays.get(6);
        assertAsset(pan.asset, RasterAsset.class, "img/panorama.jpg", 800, 200);

        // A file of the article keeps its href as source; a URL is streamed (no source).
        VideoOverlay video = (VideoOverlay) overlays.get(7);
        assertEquals("media/clip.mp4", video.source);
        assertEquals(Uri.fromFile(new File(ROOT, "media/clip.mp4")), video.uri);
        AudioOverlay audio = (AudioOverlay) overlays.get(8);
        // The audio comes from a URL, so source is null and the uri is parsed as given, while the
        // video's href above became a file Uri under ROOT.
        assertNull(audio.source);
        assertEquals(Uri.parse("http://localhost:8080/sound.mp3"), audio.uri);
        assertEquals(Arrays.asList("img/play.png"), sources(audio.playAssets));
        assertEquals(Arrays.asList("img/pause.png"), sources(audio.pauseAssets));

        WebviewOverlay web = (WebviewOverlay) overlays.get(9);
        // Null bounds are expected for this web overlay, unlike the other overlays checked here.
        assertNull(web.bounds);
        assertEquals(Uri.fromFile(new File(ROOT, "web/widget.html")), web.uri);
        assertTrue(web.scaleContentToFit);
        assertFalse(web.useTransparentBackground);
        assertTrue(web.userInteractionEnabled);
        assertTrue(web.isTrustedContent);

        // The overlays file adds to the tile of its index; article.overlays holds every tile's.
        assertEquals(1, tile1.overlays.size());
        HyperlinkOverlay page1Link = (HyperlinkOverlay) tile1.overlays.get(0);
        // 11 is tile 0's 10 overlays plus tile 1's 1, and contains shows tile 1's link is among
        // them.
        assertEquals(11, article.overlays.size());
        assertTrue(article.overlays.contains(page1Link));
    }

    @Test
    public void malformedArticleXmlEndsInArticleReaderException() throws Exception {
        // The first input is not well-formed XML, since content is never closed; the rest are
        // well-formed but miss or misuse an attribute, such as content without href, width "wide"
        // or width -5.
        String[] bad = {
                "<article><tile index=\"0\"><content href=\"a.jpg\"></tile></article>",
                "<article><tile><overlay type=\"slideshow\" id=\"s\"/></tile></article>",
                "<article><tile><overlay type=\"image\"/></tile></article>",
                "<article><tile><content width=\"10\" height=\"10\"/></tile></article>",
                "<article><tile><content href=\"a.jpg\" width=\"wide\"/></tile></article>",
                "<article><tile><content href=\"a.jpg\" width=\"-5\" height=\"10\"/></tile></article>",
        };
        // fail sits inside the try, so when an input is accepted its AssertionError, not an
        // ArticleReaderException, escapes the catch.
        for (String text : bad) {
            try {
                new ArticleXmlReader().readArticleXml(xml(text), null, ROOT, false);
                fail("read without error: " + text);
            } catch (ArticleReaderException expected) {
            }
        }
        try {
            // A well-formed document whose root is article instead of folio must also be rejected
            // by FolioXmlReader.
            new FolioXmlReader().readArticleFolioXml(xml("<article><page href=\"a.jpg\"/></article>"), ROOT, false);
            fail("Folio.xml with another root read without error");
        } catch (ArticleReaderException expected) {
        }
    }

    @Test
    public void folioXmlGivesOneTilePerPageOfTheFolioSize() throws Exception {
        // The folio-level size of 1024 by 768 is expected on every page, and hrefs ending in .jpg,
        // .pdf and .html are expected as raster, PDF and HTML assets.
        ArticleDescriptor article = new FolioXmlReader().readArticleFolioXml(xml(
                "<folio width=\"1024\" height=\"768\">"
                        + "<page href=\"pages/page0.jpg\" thumbnail=\"pages/thumb0.jpg\"/>"
                        + "<page href=\"pages/doc.pdf\" page=\"1\"/>"
                        + "<page href=\"pages/page2.html\"/>"
                        + "</folio>"), ROOT, false);

        assertEquals(3, article.tileDatas.size());
        // This Folio.xml has no overlays, so the article's overlay list is empty.
        assertTrue(article.overlays.isEmpty());
        TileData tile0 = article.tileDatas.get(0);
        assertAsset(tile0.content, RasterAsset.class, "pages/page0.jpg", 1024, 768);
        // The thumbnail does not take the folio size: it is expected at 0 by 0.
        assertAsset(tile0.browseThumbnail, RasterAsset.class, "pages/thumb0.jpg", 0, 0);
        TileData tile1 = article.tileDatas.get(1);
        assertAsset(tile1.content, PdfAsset.class, "pages/doc.pdf", 1024, 768);
        assertEquals(1, ((PdfAsset) tile1.content).pageIndex);
        // A page without a thumbnail attribute gives a null browseThumbnail rather than an empty
        // asset.
        assertNull(tile1.browseThumbnail);
        assertAsset(article.tileDatas.get(2).content, HtmlAsset.class, "pages/page2.html", 1024, 768);
    }

    @Test
    public void manifestXmlListsIndexOverlaysAndResourcesByHref() throws Exception {
        ArticleManifestXmlReader reader = new ArticleManifestXmlReader();
        ArticleManifestDescriptor manifest = reader.readArticleManifestXml(xml(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<manifest index=\"Article.xml\" indexType=\"application/xml\" overlays=\"Overlays.xml\">"
                        + "<resource href=\"Article.xml\" md5=\"3b5d5c3712955042212316173ccf37be\" length=\"2817\"/>"
                        + "<resource href=\"pages/page0.jpg\" md5=\"9e107d9d372bb6826bd81d3542a419d6\" length=\"183220\" priority=\"1\"/>"
                        + "</manifest>"));
        assertEquals("Article.xml", manifest.indexHRef);
        assertEquals("Overlays.xml", manifest.overlaysHRef);
        assertFalse(manifest.isHtmlIndexType());
        assertEquals(2, manifest.resources.size());
        Resource page = manifest.resources.get("pages/page0.jpg");
        assertEquals("pages/page0.jpg", page.href);
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", page.md5);
        // The length 183220 and priority 1 are read as numbers.
        assertEquals(183220, page.length);
        assertEquals(1, page.priority);
        // Article.xml gives no priority and reads as 0.
        assertEquals(0, manifest.resources.get("Article.xml").priority);

        ArticleManifestDescriptor html = reader.readArticleManifestXml(xml(
                "<manifest index=\"index.html\" indexType=\"text/html\"><resource href=\"index.html\"/></manifest>"));
        // indexType text/html makes isHtmlIndexType true, where application/xml above made it
        // false.
        assertTrue(html.isHtmlIndexType());
        // Without an overlays attribute, overlaysHRef is null rather than empty.
        assertNull(html.overlaysHRef);

        // A resource without href, and a document whose root is folio instead of manifest, must
        // both be rejected.
        String[] bad = {
                "<manifest index=\"a.xml\"><resource md5=\"0\"/></manifest>",
                "<folio index=\"a.xml\"/>",
        };
        for (String text : bad) {
            try {
                reader.readArticleManifestXml(xml(text));
                fail("read without error: " + text);
            } catch (ArticleReaderException expected) {
            }
        }
    }
}
