/*
 * Declares only the store's contract; MultiStateOverlayView puts and reads back its current state
 * name under the overlay id.
 */
package com.adobe.ayv.content.overlays;

/**
 * Per-article store for overlay runtime state that must outlive the overlay views, e.g. the
 * current state of a multi-state overlay when its view is rebuilt. Keys are overlay ids.
 */
public interface IOverlayDataStore {
    /**
     * Returns the value stored for the overlay id, or null.
     */
    Object get(String overlayId);

    void put(String overlayId, Object value);
}
