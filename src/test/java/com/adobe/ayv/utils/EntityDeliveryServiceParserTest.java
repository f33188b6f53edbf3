/*
 * Plain JUnit tests, without Robolectric, that run the parser directly over a Jackson JsonFactory.
 * The tests cover a publication with links and embedded top-level content, and a collection whose
 * elements block carries its own paging links and entities of mixed types. They also feed it a set
 * of malformed documents, each of which must end in EntityDeliveryServiceParserException.
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EntityDeliveryServiceParserTest {
    /**
     * JUnit makes a new test object for each test method, so each test gets its own parser.
     */
    private final EntityDeliveryServiceParser _parser = new EntityDeliveryServiceParser(new JsonFactory());

    /** Single quotes stand for double quotes, to keep the documents short. */
    private static InputStream json(String text) throws Exception {
        // Every single quote is swapped, so the documents cannot contain an apostrophe in any
        // value.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes("UTF-8"));
    }

    @Test
    public void publication() throws Exception {
        // published is an ISO string while modified is an epoch-millisecond number; the parser
        // accepts both forms.
        PublicationDescriptor pub = _parser.parsePublication(json("{'selfHref': '/publication/p', 'entityId': 'p',"
                + " 'name': 'p', 'version': '2', 'published': '2016-01-02T00:00:00Z', 'modified': 1451606400000, 'title': 'T',"
                + " 'links': {'topLevelContentBrowsePage': {'href': '/publication/p/view/home', 'entityId': 'home', 'entityName': 'home'}},"
                + " 'topLevelPhoneContent': {'selfHref': '/publication/p/view/phone', 'entityId': 'phone', 'isShell': true}}"));
        assertEquals("/publication/p", pub.selfHref);
        assertEquals("2", pub.version);
        assertEquals("T", pub.title);
        // 2016-01-02T00:00:00Z is 1451692800000 ms; modified, 1451606400000, is exactly one day
        // (86400000 ms) earlier.
        assertEquals(1451692800000L, pub.published.getTime());
        assertEquals(1451606400000L, pub.modified.getTime());
        assertEquals(Boolean.FALSE, pub.isShell); // absent means a full entity
        // Links are keyed by their name, and any attribute beyond href lands in otherData.
        LinkDescriptor top = pub.links.get("topLevelContentBrowsePage");
        assertEquals("/publication/p/view/home", top.href);
        assertEquals("home", top.otherData.get("entityName"));
        // topLevelPhoneContent sits outside links and is parsed as a CollectionDescriptor into
        // topLevelContent under its own key.
        CollectionDescriptor phone = pub.topLevelContent.get("topLevelPhoneContent");
        assertEquals("phone", phone.entityId);
        assertTrue(phone.isShell);
    }

    @Test
    public void collectionWithPagedElements() throws Exception {
        // The outer elements object holds paging links plus an inner elements array, where each
        // entry's entityType picks the descriptor class.
        CollectionDescriptor view = _parser.parseCollection(json("{'selfHref': '/v/home', 'entityId': 'home', "
                + " 'links': {'layout': {'href': '/l/grid', 'entityId': 'grid', 'entityName': 'grid'}},"
                + " 'elements': {'links': {'next': {'href': '/v/home/elements/2'}}, 'elements': ["
                + "  {'entityType': 'article', 'sortValue': '0001', 'selfHref': '/a/one', 'accessState': 'Protected', 'productIds': ['x'],"
                + "   'links': {'thumbnail': {'href': '/t.png', 'width': 800, 'downSamples': {'400': '/t-400.png'}}}},"
                + "  {'entityType': 'view', 'sortValue': '0002', 'selfHref': '/v/sub', 'isShell': true}]}}"));
        // A link's entityId is not a field of LinkDescriptor; it goes into otherData like
        // entityName.
        assertEquals("grid", view.links.get("layout").otherData.get("entityId"));
        assertEquals("/v/home/elements/2", view.elements.links.get("next").href);
        assertEquals(2, view.elements.elements.size());

        // The cast holds only because entityType 'article' produced an ArticleDescriptor.
        ArticleDescriptor article = (ArticleDescriptor) view.elements.elements.get(0);
        assertEquals("0001", article.sortValue);
        // The document says 'Protected', so the access-state mapping ignores case.
        assertEquals(AccessState.PROTECTED, article.accessState);
        assertEquals("[x]", article.productIds.toString());
        assertFalse(article.isShell);
        LinkDescriptor thumbnail = article.links.get("thumbnail");
        assertEquals("800", thumbnail.otherData.get("width")); // link attributes are strings
        // The downsample key '400' is parsed as a number, so the map is read with an Integer key.
        assertEquals("/t-400.png", thumbnail.downSamplesDescriptor.downSamples.get(400));

        // entityType 'view' yields a CollectionDescriptor.
        CollectionDescriptor sub = (CollectionDescriptor) view.elements.elements.get(1);
        assertEquals("/v/sub", sub.selfHref);
        assertTrue(sub.isShell);
    }

    @Test
    public void malformedDocuments() throws Exception {
        // Covers a truncated document, a top-level array, an empty body and an unparseable date;
        // none may return a descriptor.
        String[] documents = {
                "{'selfHref': '/publication/p', 'links': {",        // cut short
                "['selfHref']",                                       // not an object
                "",                                                   // empty body
                "{'selfHref': '/p', 'published': 'yesterday'}",       // not a date
        };
        for (String document : documents) {
            try {
                _parser.parsePublication(json(document));
                // This sits inside the try, but the AssertionError from fail is not an
                // EntityDeliveryServiceParserException, so it still fails the test.
                fail("parsed: " + document);
            } catch (EntityDeliveryServiceParserException expected) {
            }
        }
    }
}
