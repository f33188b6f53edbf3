/*
 * Lets callers reach any overlay view's model and article in the same way. setArticleScale
 * defaults to a no-op, so only containers such as MultiStateOverlayView override it.
 */
package com.adobe.ayv.content.overlays;

import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.model.Article;

/**
 * The view of one article overlay. It is a content item, so the article's lifecycle drives it,
 * and it can name the overlay and the article it shows.
 */
public interface IOverlayView extends IContent {
    Overlay getData();

    Article getArticle();

    /**
     * Told the article's scale (view pixels per article pixel) whenever the overlay is laid out;
     * an overlay that holds other overlays lays them out at it.
     */
    default void setArticleScale(float scale) {
    }
}
