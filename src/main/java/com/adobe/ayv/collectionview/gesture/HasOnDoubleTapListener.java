/*
 * Lets a view supply a separate double-tap listener, which the hit test prefers over its gesture
 * listener.
 */
package com.adobe.ayv.collectionview.gesture;

import android.view.GestureDetector;

/**
 * A view that receives confirmed single taps and double taps from the central gesture dispatch.
 */
public interface HasOnDoubleTapListener {
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
