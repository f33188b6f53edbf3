/*
 * Holds a piece of content and the article it belongs to, both fixed at construction and exposed
 * through getters; subclasses choose the data type.
 */
package com.adobe.ayv.collectionview.model;

import com.adobe.ayv.model.Article;

/**
 * The state of one piece of article content that outlives its views (a view can be rebuilt, or
 * the content shown elsewhere, e.g. full screen). The collection context keeps one per overlay.
 *
 * @param <T> the content's data, e.g. an overlay.
 */
public abstract class AbstractContentViewModel<T> {
    private final T _data;
    private final Article _article;

    protected AbstractContentViewModel(final T data, final Article article) {
        _data = data;
        _article = article;
    }

    public T getData() {
        return _data;
    }

    public Article getArticle() {
        return _article;
    }
}
