/*
 * Built once per tile index by ArticleXmlReader and filled from both the article and overlays
 * files; content and thumbnail stay null when the tile has none.
 */
package com.adobe.ayv.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One tile (page) of a fixed-layout article: its content, its browse thumbnail and the overlays
 * drawn on it.
 */
public class TileData {
    public final int index;
    public Asset content;
    public Asset browseThumbnail;
    public final List<Overlay> overlays = new ArrayList<Overlay>();

    public TileData(int index) {
        this.index = index;
    }
}
