/*
 * Filled from the overlay's <asset> and <thumbnail> children; either stays null when its child is
 * absent.
 */
package com.adobe.ayv.articlemodel;

/**
 * An image, with an optional low resolution thumbnail shown while it loads.
 */
public class ImageOverlay extends Overlay {
    public Asset asset;
    public Asset thumbnail;

    public ImageOverlay(String id) {
        super(id);
    }
}
