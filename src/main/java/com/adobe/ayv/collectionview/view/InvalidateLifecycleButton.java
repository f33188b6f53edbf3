package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.MemoryManager;

import javax.inject.Inject;

/**
 * An image button whose click tells the MemoryManager that its lifecycle windows are invalidated.
 * While custom gestures are enabled, its own onTouchEvent returns false. Taps then arrive through
 * the exposed gesture listener, whose single-tap handler calls performClick, which runs the click
 * listener set in the constructor. The MemoryManager field is filled from the application graph in
 * the constructor, before that listener is registered.
 */
public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {

    @Inject
    MemoryManager _memoryManager;

    /**
     * Starts true, so by default only the gesture listener path can trigger a click.
     */
    private boolean _customGesturesEnabled = true;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            // performClick runs the OnClickListener set in the constructor and returns its result.
            return InvalidateLifecycleButton.this.performClick();
        }
    };

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before any click, because the click listener dereferences _memoryManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        });
    }

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with custom gestures enabled keeps ImageView's own click handling from
        // firing a second time.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
