/*
 * The frames keep the order of the <frame> children; an overlay without any keeps an empty list.
 */
package com.adobe.ayv.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Images shown one after another like a flip book.
 */
public class ImageSequenceOverlay extends Overlay {
    public List<Asset> assets = new ArrayList<Asset>();

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
