/*
 * Data for a button: one image per state plus the click bindings, each holding an OpenLinkAction
 * read from a <click> child.
 */
package com.adobe.ayv.articlemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A button with images for its normal, down and selected states, and the actions bound to its events.
 */
public class ButtonOverlay extends Overlay {
    public Asset normalAsset;
    public Asset downAsset;
    public Asset selectedAsset;
    public final List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();

    public ButtonOverlay(String id) {
        super(id);
    }
}
