package com.adobe.ayv.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsGestureDetector extends GestureDetector {

    private DpsScaleGestureDetector _scaleGestureDetector;
    private DpsGestureListener _gestureListener;
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener listener) {
        // The null check can only follow super, which must come first.
        super(context, listener);

        if(listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // Long presses are not reported to the listener.
        setIsLongpressEnabled(false);

        // attach gesture listener
        _gestureListener = listener;

        // attach scale gesture gesture detector
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        boolean result = false;

        // call scale gesture detector first
        _scaleGestureDetector.onTouchEvent(evt);

        // if scale gesture is running consume it else forward to gesture detector
        if (_scaleGestureDetector.isInProgress() && evt.getPointerCount() == 2) {

            // the _isScaling flag informs the player that a pinch is in progress.
            // This flag is reset on ACTION_DOWN and shortly after ACTION_UP, see below.
            _isScaling = true;
            // Only a two-pointer pinch is consumed here. With one pointer or three or more, the
            // event goes to the plain detector.
            result = true;
        } else {
            result |= super.onTouchEvent(evt);
        }

        // On action up call onUp on the gesture listener
        switch (evt.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                _dpsHandlingPointer = true;
                _isScaling = false;
                new Handler(Looper.getMainLooper()).removeCallbacks(_resetIsScaling);
                break;

            // ACTION_UP is the last pointer lifting. isScaling stays true for 100 ms after it, so
            // checks made right after the up still see the pinch.
            case MotionEvent.ACTION_UP:
                result |= _gestureListener.onUp(evt);
                _dpsHandlingPointer = false;

                // reset the scaling flag after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(_resetIsScaling, 100 );
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel clears only the pointer flag, and isScaling keeps its value.
                _dpsHandlingPointer = false;
                break;
        }

        return result;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    /**
     * The next down, up or cancel overwrites this value.
     */
    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        this._dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _isScaling;
    }
}
