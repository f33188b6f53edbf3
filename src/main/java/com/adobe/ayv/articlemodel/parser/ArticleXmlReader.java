/*
 * Turns an article file and its optional overlays file into an ArticleDescriptor. readArticleXml
 * reads both into one TreeMap of tiles keyed by index, so the overlays file extends the tiles the
 * article file created. readTiles walks the tiles, readTile dispatches to readAsset and
 * readOverlay, and readOverlay recurses through readOverlayChild for multistate and scrollable
 * frame children. Each element handler must leave the parser on its element's end tag, because
 * every loop advances with nextTag and stops at the first end tag it meets. Asset hrefs resolve
 * against the article root, with an optional check that the file exists.
 */
package com.adobe.ayv.articlemodel.parser;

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
import com.adobe.ayv.utils.BaseXmlParser;
import com.google.common.io.Closeables;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article XML and its optional overlays XML into the article's tiles and overlays. Both
 * files hold &lt;tile index="N"&gt; elements under their root; the overlays file adds its
 * &lt;overlay&gt; elements to the tile of the same index. A tile holds &lt;content&gt;,
 * &lt;thumbnail&gt; and &lt;overlay&gt; elements. Assets are &lt;... href width height page&gt;,
 * hrefs relative to the article root; the extension picks the kind (.pdf, .html/.htm, else an
 * image). The README's Formats section lists every overlay kind.
 */
@Singleton
public class ArticleXmlReader extends BaseXmlParser {

    @Inject
    public ArticleXmlReader() {
    }

    /**
     * @param overlaysXml null when the article has no overlays file.
     * @param checkFilesExist when true, an asset whose file is missing under articleRoot fails the
     *        read (for content that is already on disk, such as a sideloaded article).
     * @return tileDatas in index order, and overlays holding every tile's overlays.
     */
    public ArticleDescriptor readArticleXml(InputStream articleXml, InputStream overlaysXml,
            File articleRoot, boolean checkFilesExist) throws ArticleReaderException {
        // A TreeMap keeps tiles sorted by index whatever order they appear in, so tileDatas comes
        // out as 0, 1, 2 even if the file lists tile 2 before tile 0.
        Map<Integer, TileData> tiles = new TreeMap<Integer, TileData>();
        readTiles(articleXml, tiles, articleRoot, checkFilesExist);
        if (overlaysXml != null) {
            // Read second, into the same map: a tile index seen in both files gets one TileData,
            // and a <content> or <thumbnail> here replaces the article file's.
            readTiles(overlaysXml, tiles, articleRoot, checkFilesExist);
        }

        ArticleDescriptor article = new ArticleDescriptor();
        article.tileDatas = new ArrayList<TileData>(tiles.values());
        article.overlays = new ArrayList<Overlay>();
        // Only each tile's direct overlays are gathered; children of multistate states and
        // scrollable frames stay nested in their parents.
        for (TileData tile : article.tileDatas) {
            article.overlays.addAll(tile.overlays);
        }
        return article;
    }

    private void readTiles(InputStream in, Map<Integer, TileData> tiles, File root, boolean check)
            throws ArticleReaderException {
        try {
            XmlPullParser parser = createParser(in);
            // Moves to the root element; its name is not checked, so any root name is accepted.
            parser.nextTag();
            // Loops over the root's children until the root's end tag, which ends the read.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("tile".equals(parser.getName())) {
                    // A tile without an index takes the count of tiles held so far: after tiles 0
                    // and 1 it becomes 2, and after tiles 0 and 5 it also becomes 2.
                    int index = intAttribute(parser, "index", tiles.size());
                    TileData tile = tiles.get(index);
                    if (tile == null) {
                        tile = new TileData(index);
                        tiles.put(index, tile);
                    }
                    readTile(parser, tile, root, check);
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parser and I/O failures become ArticleReaderException; an ArticleReaderException
            // thrown by readTile passes through unchanged.
            throw new ArticleReaderException("Cannot read article XML", e);
        } finally {
            // Closed on every path, ignoring close errors, so the caller must not reuse the
            // stream.
            Closeables.closeQuietly(in);
        }
    }

    private void readTile(XmlPullParser parser, TileData tile, File root, boolean check)
            throws XmlPullParserException, IOException, ArticleReaderException {
        // Stops at the tile's end tag; each branch consumes its element up to that element's own
        // end tag.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("content".equals(name)) {
                // A second <content> in the same tile replaces the first.
                tile.content = readAsset(parser, root, check);
            } else if ("thumbnail".equals(name)) {
                tile.browseThumbnail = readAsset(parser, root, check);
            } else if ("overlay".equals(name)) {
                // Overlays keep document order; those from the overlays file come after the
                // article file's.
                tile.overlays.add(readOverlay(parser, root, check));
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Reads one &lt;overlay&gt; element, children included.
     */
    private Overlay readOverlay(XmlPullParser parser, File root, boolean check)
            throws XmlPullParserException, IOException, ArticleReaderException {
        String id = parser.getAttributeValue(null, "id");
        String typeName = parser.getAttributeValue(null, "type");
        OverlayType type = OverlayType.fromName(typeName);
        // A missing id, or a type name that OverlayType.fromName maps to null, fails the read.
        if (id == null || type == null) {
            throw new ArticleReaderException("Overlay needs an id and a known type: " + id + ", " + typeName);
        }
        // Read once here but used only by the web view, video and audio cases.
        String href = parser.getAttributeValue(null, "href");

        Overlay overlay;
        switch (type) {
            case IMAGE:
                overlay = new ImageOverlay(id);
                break;
            case HYPERLINK:
                HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
                // The hyperlink copies the action's fields instead of keeping the OpenLinkAction
                // itself.
                OpenLinkAction link = readOpenLinkAction(parser);
                hyperlink.uri = link.uri;
                hyperlink.requestNavigationConfirmation = link.requestNavigationConfirmation;
                hyperlink.openInApplication = link.openInApplication;
                overlay = hyperlink;
                break;
            case BUTTON:
                overlay = new ButtonOverlay(id);
                break;
            case MULTISTATE:
                overlay = new MultiStateOverlay(id);
                break;
            case WEBVIEW:
                WebviewOverlay web = new WebviewOverlay(id);
                // A missing href leaves uri null.
                web.uri = resolve(root, href);
                web.scaleContentToFit = booleanAttribute(parser, "scaleToFit", false);
                web.useTransparentBackground = booleanAttribute(parser, "transparent", false);
                web.userInteractionEnabled = booleanAttribute(parser, "interactive", true);
                web.isTrustedContent = booleanAttribute(parser, "trusted", false);
                overlay = web;
                break;
            case VIDEO:
                VideoOverlay video = new VideoOverlay(id);
                // Href media/v.mp4 gives that source and a file Uri under the root; an href with a
                // scheme such as http: gives a null source and the parsed URL as uri.
                video.source = isUrl(href) ? null : href;
                video.uri = resolve(root, href);
                overlay = video;
                break;
            case AUDIO:
                AudioOverlay audio = new AudioOverlay(id);
                audio.source = isUrl(href) ? null : href;
                audio.uri = resolve(root, href);
                overlay = audio;
                break;
            case SCROLLABLE_FRAME:
                overlay = new ScrollableFrameOverlay(id);
                break;
            case IMAGE_SEQUENCE:
                overlay = new ImageSequenceOverlay(id);
                break;
            case IMAGE_PAN:
                overlay = new ImagePanOverlay(id);
                break;
            default:
                // Reached for any OverlayType value not listed above.
                throw new ArticleReaderException("Overlay type " + typeName + " is not allowed in an article");
        }

        // Bounds are set only when width is present; x, y and height then default to 0. For x=10,
        // y=20, width=100, height=50 the Rect is left 10, top 20, right 110, bottom 70.
        if (parser.getAttributeValue(null, "width") != null) {
            int x = intAttribute(parser, "x", 0);
            int y = intAttribute(parser, "y", 0);
            overlay.bounds = new Rect(x, y, x + intAttribute(parser, "width", 0), y + intAttribute(parser, "height", 0));
        }
        overlay.contentDescriptionForAutomation = parser.getAttributeValue(null, "description");
        overlay.autoStart = booleanAttribute(parser, "autoStart", false);
        // A value that is not a number, here or in x, y, width or height, throws
        // ArticleReaderException.
        overlay.autoStartDelay = intAttribute(parser, "autoStartDelay", 0);

        // Each child handler ends on its element's end tag, so this loop stops at the overlay's
        // own end tag.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            readOverlayChild(parser, overlay, root, check);
        }
        return overlay;
    }

    /**
     * Reads one child element of an overlay; elements that the overlay's kind does not have are
     * skipped.
     */
    private void readOverlayChild(XmlPullParser parser, Overlay overlay, File root, boolean check)
            throws XmlPullParserException, IOException, ArticleReaderException {
        String name = parser.getName();
        // Each test pairs the overlay's class with the element name, so <down> is a button image
        // for a ButtonOverlay but a state image for a HyperlinkOverlay. Single-asset children
        // replace earlier ones, while the list children (frame, play, pause) append.
        if (overlay instanceof ImageOverlay && "asset".equals(name)) {
            ((ImageOverlay) overlay).asset = readAsset(parser, root, check);
        } else if (overlay instanceof ImageOverlay && "thumbnail".equals(name)) {
            ((ImageOverlay) overlay).thumbnail = readAsset(parser, root, check);
        } else if (overlay instanceof ImagePanOverlay && "asset".equals(name)) {
            ((ImagePanOverlay) overlay).asset = readAsset(parser, root, check);
        } else if (overlay instanceof ImageSequenceOverlay && "frame".equals(name)) {
            ((ImageSequenceOverlay) overlay).assets.add(readAsset(parser, root, check));
        } else if (overlay instanceof AudioOverlay && "play".equals(name)) {
            ((AudioOverlay) overlay).playAssets.add(readAsset(parser, root, check));
        } else if (overlay instanceof AudioOverlay && "pause".equals(name)) {
            ((AudioOverlay) overlay).pauseAssets.add(readAsset(parser, root, check));
        } else if (overlay instanceof ButtonOverlay && "normal".equals(name)) {
            ((ButtonOverlay) overlay).normalAsset = readAsset(parser, root, check);
        } else if (overlay instanceof ButtonOverlay && "down".equals(name)) {
            ((ButtonOverlay) overlay).downAsset = readAsset(parser, root, check);
        } else if (overlay instanceof ButtonOverlay && "selected".equals(name)) {
            ((ButtonOverlay) overlay).selectedAsset = readAsset(parser, root, check);
        } else if (overlay instanceof ButtonOverlay && "click".equals(name)) {
            // Only CLICK bindings are created; the action is the element's OpenLinkAction, and any
            // content inside <click> is skipped.
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            binding.action = readOpenLinkAction(parser);
            ((ButtonOverlay) overlay).bindings.add(binding);
            // readOpenLinkAction reads attributes only, so this moves the parser past the
            // element's end.
            skipTag(parser);
        } else if (overlay instanceof HyperlinkOverlay && ("up".equals(name) || "down".equals(name))) {
            // The images take the hyperlink's bounds as their size when the button is built.
            HyperlinkOverlay hyperlink = (HyperlinkOverlay) overlay;
            // A missing href leaves both the source and the Uri null.
            String href = parser.getAttributeValue(null, "href");
            if ("up".equals(name)) {
                hyperlink.upStateAssetSource = href;
                hyperlink.upStateAssetUri = resolve(root, href);
            } else {
                hyperlink.downStateAssetSource = href;
                hyperlink.downStateAssetUri = resolve(root, href);
            }
            skipTag(parser);
        } else if (overlay instanceof MultiStateOverlay && "state".equals(name)) {
            MultiStateOverlay multiState = (MultiStateOverlay) overlay;
            MultiStateOverlay.State state = new MultiStateOverlay.State();
            String stateName = parser.getAttributeValue(null, "name");
            // An unnamed state takes its position as its name: with two states already stored, the
            // third becomes "2". A repeated name replaces the earlier State, but the LinkedHashMap
            // keeps that name's first position.
            multiState.states.put(stateName != null ? stateName : String.valueOf(multiState.states.size()), state);
            // Reads the state's children itself up to the state's end tag, so no skipTag follows
            // here.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("overlay".equals(parser.getName())) {
                    state.children.add(readOverlay(parser, root, check));
                } else {
                    skipTag(parser);
                }
            }
        } else if (overlay instanceof ScrollableFrameOverlay && "overlay".equals(name)) {
            ((ScrollableFrameOverlay) overlay).children.add(readOverlay(parser, root, check));
        } else {
            // Unknown children, and known names on the wrong overlay kind, are passed over without
            // error.
            skipTag(parser);
        }
    }

    /**
     * Reads the url, confirm and openInApp attributes of the current element.
     */
    private static OpenLinkAction readOpenLinkAction(XmlPullParser parser) throws ArticleReaderException {
        // A missing url gives a null Uri; a missing confirm or openInApp gives false.
        String url = parser.getAttributeValue(null, "url");
        return new OpenLinkAction(url != null ? Uri.parse(url) : null,
                booleanAttribute(parser, "confirm", false), booleanAttribute(parser, "openInApp", false));
    }

    /**
     * Reads the asset element the parser is on (href, width, height and, for a PDF, page) and
     * moves past its end.
     */
    private static Asset readAsset(XmlPullParser parser, File root, boolean check)
            throws XmlPullParserException, IOException, ArticleReaderException {
        String href = parser.getAttributeValue(null, "href");
        if (href == null) {
            throw new ArticleReaderException("<" + parser.getName() + "> without href");
        }
        // Missing width and height give 0x0, and -1 on both gives the unknown size; any other
        // negative fails through dimension.
        Dimension size = dimension(intAttribute(parser, "width", 0), intAttribute(parser, "height", 0));
        // Read for every asset, but used only when the href names a PDF.
        int page = intAttribute(parser, "page", 0);
        // The attributes must be read before this, since skipping moves the parser off the
        // element.
        skipTag(parser);
        return createAsset(root, href, size, page, check);
    }

    /**
     * An asset for a file of the article; the extension picks the kind.
     */
    static Asset createAsset(File root, String href, Dimension size, int page, boolean check)
            throws ArticleReaderException {
        File file = new File(root, href);
        // The check only runs when asked; otherwise the asset may point to a file that does not
        // exist yet.
        if (check && !file.exists()) {
            throw new ArticleReaderException("Missing asset file " + href);
        }
        Uri uri = Uri.fromFile(file);
        // Locale.US keeps the lower-casing the same whatever the device locale, so "Page.PDF"
        // gives a PdfAsset and "intro.HTM" an HtmlAsset; anything else, such as "a.png" or a name
        // without an extension, is a RasterAsset.
        String lowerHref = href.toLowerCase(Locale.US);
        if (lowerHref.endsWith(".pdf")) {
            return new PdfAsset(uri, href, size, page);
        } else if (lowerHref.endsWith(".html") || lowerHref.endsWith(".htm")) {
            return new HtmlAsset(uri, href, size);
        }
        return new RasterAsset(uri, href, size);
    }

    static Dimension dimension(int width, int height) throws ArticleReaderException {
        try {
            return new Dimension(width, height);
        } catch (IllegalArgumentException e) {
            // Turns a bad size into a format error, so a width of -5 fails the read like any other
            // bad attribute.
            throw new ArticleReaderException(e.getMessage());
        }
    }

    /**
     * An href with a scheme (http:, https:...) is a URL rather than a file of the article.
     */
    private static boolean isUrl(String href) {
        // "media/v.mp4" has no scheme and counts as a file; an href starting with http: or https:
        // has one and counts as a URL; null is never a URL.
        return href != null && Uri.parse(href).getScheme() != null;
    }

    /**
     * A URL as it is, a file href against the article root; null stays null.
     */
    private static Uri resolve(File root, String href) {
        if (href == null) {
            return null;
        }
        // For root /data/art and href img/a.png this gives a file Uri for /data/art/img/a.png.
        return isUrl(href) ? Uri.parse(href) : Uri.fromFile(new File(root, href));
    }

    /**
     * Package-private so that ArticleManifestXmlReader reuses it for length and priority.
     */
    static int intAttribute(XmlPullParser parser, String name, int defaultValue) throws ArticleReaderException {
        String value = parser.getAttributeValue(null, name);
        try {
            // Trims first, so " 12 " reads as 12, while "12px" or "1.5" throws
            // ArticleReaderException naming the attribute.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ArticleReaderException("Attribute " + name + " is not a number: " + value);
        }
    }

    private static boolean booleanAttribute(XmlPullParser parser, String name, boolean defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // Only "true", in any case and with surrounding spaces, counts as true; any other present
        // value, such as "1" or "yes", is false even where the default is true.
        return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim());
    }
}
