/*
 * Checks that ManifestJsonReader turns manifest JSON bytes into a ManifestJsonDescriptor. An
 * article manifest fills sharedResources as an ordered list of hrefs. A shared-resource manifest
 * fills resources keyed by href, with md5, length and priority. Each case passes a string through
 * read(), which wraps it as a UTF-8 stream, and malformed input must come out as IOException.
 */
package com.adobe.ayv.articlemodel.parser;

import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.fasterxml.jackson.core.JsonFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * manifest.json of an article (shared resources in order) and of a shared resource (files by
 * href); a missing list must read as empty, since the operations iterate it.
 */
public class ManifestJsonReaderTest {
    /**
     * The reader is built by hand over a parser and a plain Jackson JsonFactory, so these tests
     * need neither the object graph nor an Android runtime.
     */
    private final ManifestJsonReader _reader = new ManifestJsonReader(new ManifestJsonParser(new JsonFactory()));

    private ManifestJsonDescriptor read(String json) throws IOException {
        return _reader.readManifestJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsSharedResourcesAndResources() throws Exception {
        ManifestJsonDescriptor article = read("{\"version\": 3, \"sharedResources\": ["
                + "{\"href\": \"publication/sample/sharedResource/fonts\"},"
                + "{\"href\": \"publication/sample/sharedResource/css\"}]}");
        assertEquals(2, article.sharedResources.size());
        assertEquals("publication/sample/sharedResource/fonts", article.sharedResources.get(0).href);
        assertEquals("publication/sample/sharedResource/css", article.sharedResources.get(1).href);
        // The article manifest has no resources key, yet the map is empty rather than null.
        assertTrue(article.resources.isEmpty());

        ManifestJsonDescriptor shared = read("{\"resources\": [{\"href\": \"f/contents/fonts.css\","
                + " \"md5\": \"5d41402abc4b2a76b9719d911017c592\", \"length\": 310, \"priority\": 2},"
                + " {\"href\": \"f/contents/a.ttf\"}]}");
        assertTrue(shared.sharedResources.isEmpty());
        Resource css = shared.resources.get("f/contents/fonts.css");
        assertEquals("5d41402abc4b2a76b9719d911017c592", css.md5);
        assertEquals(310, css.length);
        assertEquals(2, css.priority);
        Resource font = shared.resources.get("f/contents/a.ttf");
        // A resource given only an href keeps md5 null and priority zero, the values the
        // descriptor holds when those fields are absent.
        assertNull(font.md5);
        assertEquals(0, font.priority);
    }

    @Test
    public void malformedManifestJsonThrowsIOException() throws Exception {
        // Each string must throw IOException: a top-level array, a resource without an href, and a
        // truncated document. fail() is reached only if read returns, and its AssertionError is
        // not caught by the IOException handler.
        String[] bad = {"[1, 2]", "{\"resources\": [{\"md5\": \"0\"}]}", "{\"resources\": ["};
        for (String json : bad) {
            try {
                read(json);
                fail("read without error: " + json);
            } catch (IOException expected) {
            }
        }
    }
}
