/*
 * Holds one article's manifest values as public fields; isHtmlIndexType chooses between the
 * web-page form and the tile form.
 */
package com.adobe.ayv.model.vo;

import java.util.HashMap;

/**
 * An article's parsed manifest.xml: the index and overlays files and every resource, keyed by
 * href. sharedResources is filled after the article parse with the resources no tile or overlay
 * uses.
 */
public class ArticleManifestDescriptor {
    public String indexHRef;
    public String overlaysHRef;
    public String indexType;
    public HashMap<String, Resource> resources;
    public Resource[] sharedResources;

    /** An HTML index means the article is a web page rather than tiles. */
    public boolean isHtmlIndexType() {
        // Comparing from the literal side makes a null indexType give false.
        return "text/html".equals(indexType);
    }
}
