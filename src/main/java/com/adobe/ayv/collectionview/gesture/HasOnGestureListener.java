/*
 * Lets a view hand gesture callbacks to another object instead of implementing them.
 */
package com.adobe.ayv.collectionview.gesture;

/**
 * A view that takes part in the central gesture dispatch through a listener of its own.
 */
public interface HasOnGestureListener {
    OnGestureListener getOnGestureListener();
}
