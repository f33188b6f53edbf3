/*
 * Replaces RecyclerView's own touch handling with a gesture listener that scrolls the list
 * vertically. While custom gestures are enabled, onTouchEvent returns false and scrolling is
 * driven only through getOnGestureListener. The listener locks each gesture to vertical or
 * horizontal on its first canScroll call. In vertical mode it claims the offset and scrolls with
 * scrollBy; in horizontal mode it returns null descriptors and declines flings. Subclasses may
 * override canScrollVertically and trackScroll, which runs after a vertical gesture ends.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;

public abstract class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    private boolean _customGesturesEnabled = true;
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        // Direction lock for the current gesture, reset in onDown. Each flag is only set while the
        // other is false, so at most one is true.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollVerticalState = false;
            inScrollHorizontalState = false;
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (canScrollVertically() && !inScrollHorizontalState) {
                // The velocity is negated because fling takes it in scroll direction: a downward
                // swipe (positive velocityY) scrolls toward the top.
                return DpsRecyclerView.this.fling(0, (int) -velocityY);
            } else {
                return false;
            }
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // trackScroll runs only for gestures that scrolled vertically.
            if (inScrollVerticalState) {
                trackScroll();
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(final Vector2D offset) {
            ScrollDescriptor descriptor = null;
            // Example: offset (10, 3) is mostly horizontal. It returns a default descriptor if the
            // gesture is already vertical; otherwise it locks the gesture horizontal and returns
            // null. Offset (3, 10), or a tie such as (5, 5), goes to the vertical branch.
            if (Math.abs(offset.x) > Math.abs(offset.y)) {
                if (inScrollVerticalState) {
                    descriptor = new ScrollDescriptor();
                } else {
                    inScrollHorizontalState = true;
                }
            } else if (!inScrollHorizontalState) {
                inScrollVerticalState = true;
                descriptor = new ScrollDescriptor();
                // Zero delta with the whole offset reported as consumed.
                descriptor.delta.x = 0;
                descriptor.delta.y = 0;
                descriptor.consumed.x = offset.x;
                descriptor.consumed.y = offset.y;
            }
            return descriptor;
        }

        @Override
        public Vector2D allowScroll(final Vector2D delta) {
            return delta;
        }

        @Override
        public Vector2D doScroll(final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor) {
            // Only the y component is applied; horizontal movement is ignored.
            DpsRecyclerView.this.scrollBy(0, scroll.y);
            return scroll;
        }
    };

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    protected boolean canScrollVertically() {
        // When range equals extent, all content fits and there is nothing to scroll.
        return computeVerticalScrollRange() != computeVerticalScrollExtent();
    }

    protected void trackScroll() {}

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
