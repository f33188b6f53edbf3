/*
 * Adds the IOverlayView data to a CrossfadeView. The three ImageOverlayView layers and the
 * crossfade time go to the superclass, while this class keeps only the article and the
 * ImageOverlay that getData and getArticle hand to overlay code.
 */
package com.adobe.ayv.content.overlays;

import android.app.Activity;

import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.content.CrossfadeView;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;

/**
 * An image overlay with more than one layer: the thumbnail, the full image and (for PDF) the zoom
 * viewport, cross-faded as each becomes ready.
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
    private final Article _article;
    private final ImageOverlay _overlay;

    public CrossfadeOverlayView(Activity activity, LoadPriority.ContentType contentType,
                                ImageOverlayView thumbnail, ImageOverlayView hires, ImageOverlayView viewport,
                                SignalFactory signalFactory, Article article, ImageOverlay overlay, int crossfadeMs) {
        super(activity, contentType, thumbnail, hires, viewport, signalFactory, crossfadeMs);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        // The ImageOverlay is returned as its Overlay supertype.
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
