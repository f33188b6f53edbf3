/*
 * Children come from nested <overlay> elements, in document order, and are not part of the tile's
 * flat overlay list.
 */
package com.adobe.ayv.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame whose child overlays scroll inside its bounds.
 */
public class ScrollableFrameOverlay extends Overlay {
    public List<Overlay> children = new ArrayList<Overlay>();

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
