/*
 * Adds the overlay and its article to an AssetView, which does all the loading and drawing with
 * the renderer and content type passed through. The class itself only answers getData and
 * getArticle for the IOverlayView contract.
 */
package com.adobe.ayv.content.overlays;

import android.app.Activity;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.content.AssetView;
import com.adobe.ayv.content.IRenderer;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;

/**
 * One layer of an image overlay: an asset view (thumbnail, full image or PDF viewport) that knows
 * the overlay and article it belongs to. The renderer already fits the asset kind, so
 * {@code isRaster} (false for PDF layers) needs no further handling here.
 */
public class ImageOverlayView extends AssetView implements IOverlayView {
    private final Article _article;
    private final ImageOverlay _overlay;

    public ImageOverlayView(Activity activity, Article article, ImageOverlay overlay, Asset asset, IRenderer renderer,
                            LoadPriority.ContentType contentType, SignalFactory signalFactory, boolean isRaster) {
        // Asset, renderer, content type and signal factory go straight to AssetView; the article
        // and overlay are kept only to be returned below.
        super(activity, asset, renderer, contentType, signalFactory);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
