/*
 * Fixes the model's data type to VideoOverlay, passing the overlay and its article straight to the
 * base class.
 */
package com.adobe.ayv.collectionview.model;

import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.model.Article;

/**
 * The model of a video overlay, shared by its inline view and the full-screen player.
 */
public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

    public VideoOverlayViewModel(final VideoOverlay overlay, final Article article) {
        super(overlay, article);
    }
}
