/*
 * Frame layout that reports every size change to a single optional listener, and also reports the
 * current size at once to a listener set after layout.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of a collection fragment: holds the carousel scroll view, the progress bar and the splash
 * screen, and reports its size changes.
 */
public class CollectionView extends FrameLayout {

    /**
     * Receives the new width and height in pixels.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops the reports.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
        // A listener set after the first layout still learns the current size.
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.onSizeChanged(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes are simply not reported.
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
