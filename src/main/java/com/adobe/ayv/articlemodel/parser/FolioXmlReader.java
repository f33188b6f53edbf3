/*
 * Builds an ArticleDescriptor from a Folio.xml stream, with one tile for each page element. The
 * parser is moved to the root element, and its width and height are read once to give the size
 * shared by every page. Each child element is then visited in document order: a page element
 * becomes a TileData whose content asset, and optional browse thumbnail, are resolved against
 * articleRoot. All other children are skipped. Parse and I/O errors become ArticleReaderException,
 * and the input stream is always closed before the method returns or throws.
 */
package com.adobe.ayv.articlemodel.parser;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.utils.BaseXmlParser;
import com.google.common.io.Closeables;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a legacy Folio.xml: pages of one size, each a tile without overlays.
 * <pre>
 * &lt;folio width="1024" height="768"&gt;
 *     &lt;page href="pages/1.jpg" thumbnail="pages/1-thumb.jpg"/&gt;
 *     &lt;page href="pages/doc.pdf" page="1"/&gt;
 * &lt;/folio&gt;
 * </pre>
 * hrefs are relative to the article root; page is the PDF page, counted from 0.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    @Inject
    public FolioXmlReader() {
    }

    /**
     * @param checkFilesExist when true, a page whose file is missing under articleRoot fails the
     *        read.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream folioXml, File articleRoot,
            boolean checkFilesExist) throws ArticleReaderException {
        // The lists are created before parsing, so a folio with no pages still yields an article
        // with empty lists rather than nulls; overlays always stay empty because Folio pages carry
        // none.
        ArticleDescriptor article = new ArticleDescriptor();
        article.tileDatas = new ArrayList<TileData>();
        article.overlays = new ArrayList<Overlay>();
        try {
            XmlPullParser parser = createParser(folioXml);
            // Moves past the prolog and whitespace to the first tag; if the document does not
            // begin with a tag, this throws XmlPullParserException, which the catch below wraps.
            parser.nextTag();
            if (!"folio".equals(parser.getName())) {
                throw new ArticleReaderException("Folio.xml root is " + parser.getName());
            }
            // Read once from the root, so every page's content asset gets the same declared size.
            Dimension size = ArticleXmlReader.dimension(ArticleXmlReader.intAttribute(parser, "width", 0),
                    ArticleXmlReader.intAttribute(parser, "height", 0));
            // Gives START_TAG for each direct child and END_TAG at the closing folio tag, which
            // ends the loop; this depends on skipTag consuming each child through its own end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("page".equals(parser.getName())) {
                    String href = parser.getAttributeValue(null, "href");
                    if (href == null) {
                        throw new ArticleReaderException("Folio.xml page without href");
                    }
                    // The index is the number of pages added so far, so pages are numbered 0, 1, 2
                    // in document order; non-page children take no index.
                    TileData tile = new TileData(article.tileDatas.size());
                    tile.content = ArticleXmlReader.createAsset(articleRoot, href, size,
                            ArticleXmlReader.intAttribute(parser, "page", 0), checkFilesExist);
                    String thumbnail = parser.getAttributeValue(null, "thumbnail");
                    if (thumbnail != null) {
                        // The thumbnail's size is not declared.
                        tile.browseThumbnail = ArticleXmlReader.createAsset(articleRoot, thumbnail,
                                new Dimension(0, 0), 0, checkFilesExist);
                    }
                    article.tileDatas.add(tile);
                }
                // Called for every child, page or not, so unknown elements and anything nested in
                // a page are passed over.
                skipTag(parser);
            }
        } catch (XmlPullParserException | IOException e) {
            // An ArticleReaderException thrown inside the try is not in this catch list, so it
            // reaches the caller unchanged.
            throw new ArticleReaderException("Cannot read Folio.xml", e);
        } finally {
            // Runs on success and on every failure, so the caller must not reuse the stream after
            // this call.
            Closeables.closeQuietly(folioXml);
        }
        return article;
    }
}
