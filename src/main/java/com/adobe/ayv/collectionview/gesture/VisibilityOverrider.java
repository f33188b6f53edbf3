/*
 * Consulted by the hit test only when the view is not VISIBLE.
 */
package com.adobe.ayv.collectionview.gesture;

/**
 * A view that the gesture hit test treats as visible, whatever its own visibility says.
 */
public interface VisibilityOverrider {
    boolean actingVisible();
}
