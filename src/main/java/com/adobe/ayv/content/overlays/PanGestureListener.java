/*
 * Works with the gesture system in two steps: canScroll reports how much of an offered offset the
 * frame can take, and doScroll then moves the frame with scrollTo. Both clamp the scroll position
 * to the range from 0 to content size minus frame size. That range is recomputed from the current
 * view sizes on every call, so it follows any relayout.
 */
package com.adobe.ayv.content.overlays;

import android.view.MotionEvent;
import android.view.View;

import com.adobe.ayv.collectionview.gesture.OnGestureListener;

/**
 * Pans a frame over content larger than itself: the frame's scroll position follows the scroll,
 * kept within the content.
 */
class PanGestureListener extends OnGestureListener.SimpleOnGestureListener {
    private final View _frame;
    private final View _content;

    PanGestureListener(View frame, View content) {
        _frame = frame;
        _content = content;
    }

    private int maxScrollX() {
        // This is zero when the content is no wider than the frame, which disables horizontal
        // panning.
        return Math.max(0, _content.getWidth() - _frame.getWidth());
    }

    private int maxScrollY() {
        return Math.max(0, _content.getHeight() - _frame.getHeight());
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D offset) {
        // The frame takes what it can scroll before reaching an edge and leaves the rest; at an
        // edge it declines, so the views around it (e.g. article paging) get the scroll.
        final int consumedX = clampX(_frame.getScrollX() + offset.x) - _frame.getScrollX();
        // Example: scrollY 80, limit 100 and offset.y 50 give clampY(130) = 100. The frame
        // consumes 20, and the remaining 30 goes into delta below for the outer views.
        final int consumedY = clampY(_frame.getScrollY() + offset.y) - _frame.getScrollY();
        if (consumedX == 0 && consumedY == 0) {
            return null;
        }
        final ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.consumed.x = consumedX;
        descriptor.consumed.y = consumedY;
        descriptor.delta.x = offset.x - consumedX;
        descriptor.delta.y = offset.y - consumedY;
        return descriptor;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
        final int oldX = _frame.getScrollX();
        final int oldY = _frame.getScrollY();
        _frame.scrollTo(clampX(oldX + scroll.x), clampY(oldY + scroll.y));
        // Returns the movement actually made, which is less than requested when the clamp reached
        // an edge.
        return new Vector2D(_frame.getScrollX() - oldX, _frame.getScrollY() - oldY);
    }

    private int clampX(int x) {
        return Math.max(0, Math.min(maxScrollX(), x));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(maxScrollY(), y));
    }
}
