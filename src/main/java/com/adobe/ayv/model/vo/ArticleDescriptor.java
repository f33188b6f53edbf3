/*
 * Carries article values as public mutable fields; which of them are set depends on the source
 * that filled the descriptor.
 */
package com.adobe.ayv.model.vo;

import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.model.enums.AccessState;

import java.io.File;
import java.util.List;

/**
 * An article, either from the delivery service (metadata and links: articleFolio is the
 * manifest.xml, contentUrl the manifest.json, productIds the product ids) or from parsing its
 * article XML (tiles and overlays).
 */
public class ArticleDescriptor extends ContentDescriptor {
    public AccessState accessState;
    /**
     * The Boolean fields are boxed, so they can be left null, unlike the primitive flags below.
     */
    public Boolean hideFromBrowsePage;

    /** Content converted from the legacy folio format; it uses the migrated HTML contract. */
    public Boolean isMigrated;

    /** Local root of a sideloaded article; null for delivered articles. */
    public File root;
    /**
     * A primitive, so it reads false when never set.
     */
    public boolean isLegacyFolioFormat;

    /** Set by the article XML parse. */
    public boolean isParsed;
    public List<TileData> tileDatas;
    public List<Overlay> overlays;
}
