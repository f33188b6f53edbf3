/*
 * Base of all overlay kinds: the reader creates the subclass first, then sets these shared fields
 * (bounds, description, auto start) from the overlay element's attributes.
 */
package com.adobe.ayv.articlemodel;

import android.graphics.Rect;

/**
 * An interactive element drawn over a tile. Instances are compared by identity.
 */
public abstract class Overlay {
    /**
     * Never null.
     */
    public final String id;
    /**
     * Position and size in pixels within the tile, or null when the article gives none.
     */
    public Rect bounds;
    /**
     * Read from the description attribute; null when that attribute is absent.
     */
    public String contentDescriptionForAutomation;
    /**
     * Whether the overlay starts playing by itself once shown, after autoStartDelay ms.
     */
    public boolean autoStart;
    /**
     * Milliseconds; 0 when the article omits autoStartDelay.
     */
    public int autoStartDelay;

    protected Overlay(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + id;
    }
}
