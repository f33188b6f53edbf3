/*
 * Its single asset comes from an <asset> child and stays null without one.
 */
package com.adobe.ayv.articlemodel;

/**
 * An image larger than its bounds that the reader pans.
 */
public class ImagePanOverlay extends Overlay {
    public Asset asset;

    public ImagePanOverlay(String id) {
        super(id);
    }
}
