/*
 * Parses a manifest into an ArticleManifestDescriptor: the root attributes give the index and
 * overlays hrefs, and each <resource> child becomes a Resource keyed by its href. Parser and I/O
 * errors propagate as they are; format errors become ArticleReaderException.
 */
package com.adobe.ayv.articlemodel.parser;

import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article's manifest.xml:
 * <pre>
 * &lt;manifest index="Article.xml" indexType="application/xml" overlays="Overlays.xml"&gt;
 *     &lt;resource href="Article.xml" md5="..." length="1234" priority="0"/&gt;
 * &lt;/manifest&gt;
 * </pre>
 * overlays and priority are optional. The stream is closed when done.
 */
@Singleton
public class ArticleManifestXmlReader extends BaseXmlParser {

    @Inject
    public ArticleManifestXmlReader() {
    }

    public ArticleManifestDescriptor readArticleManifestXml(InputStream in)
            throws XmlPullParserException, IOException, ArticleReaderException {
        try {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            // Any other root fails at once, so no partial manifest is ever returned.
            if (!"manifest".equals(parser.getName())) {
                throw new ArticleReaderException("manifest.xml root is " + parser.getName());
            }
            ArticleManifestDescriptor manifest = new ArticleManifestDescriptor();
            // Not checked: any of these three may be null when its attribute is missing.
            manifest.indexHRef = parser.getAttributeValue(null, "index");
            manifest.indexType = parser.getAttributeValue(null, "indexType");
            manifest.overlaysHRef = parser.getAttributeValue(null, "overlays");
            manifest.resources = new HashMap<String, Resource>();

            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("resource".equals(parser.getName())) {
                    Resource resource = new Resource();
                    resource.href = parser.getAttributeValue(null, "href");
                    resource.md5 = parser.getAttributeValue(null, "md5");
                    // A missing length or priority becomes 0; a value that is not a number throws
                    // ArticleReaderException.
                    resource.length = ArticleXmlReader.intAttribute(parser, "length", 0);
                    resource.priority = ArticleXmlReader.intAttribute(parser, "priority", 0);
                    if (resource.href == null) {
                        throw new ArticleReaderException("manifest.xml resource without href");
                    }
                    // A repeated href replaces the earlier Resource.
                    manifest.resources.put(resource.href, resource);
                }
                // Called for resources too, to move past the element's end before the next
                // nextTag.
                skipTag(parser);
            }
            return manifest;
        } finally {
            // Runs on every path, so the caller's stream is closed even when parsing fails.
            in.close();
        }
    }
}
