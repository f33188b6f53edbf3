/*
 * A ScaleGestureDetector whose constructor accepts only the DpsGestureListener, so pinches always
 * enter the central dispatcher.
 */
package com.adobe.ayv.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector whose scale events go to the central DpsGestureListener.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
    }
}
