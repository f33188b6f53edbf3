/*
 * Defines the callbacks the central dispatcher sends to the views under the finger, the
 * scroll-negotiation types and a default that declines everything. A listener joins a gesture by
 * accepting onDown; taps, flings and pinches then pass along the chain until one listener accepts,
 * while a scroll offset is split between listeners through ScrollDescriptor and Vector2D.
 */
package com.adobe.ayv.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture callbacks dispatched by DpsGestureListener to the views under the finger, innermost
 * first.
 * <p/>
 * Scrolling is negotiated in three steps. Offsets are in View.scrollBy units: a positive x moves
 * the content left, a positive y moves it up.
 * <ol>
 * <li>canScroll(offset): a listener that declines returns null. A listener that takes the scroll
 * returns a descriptor whose {@code consumed} is the part of the offset it scrolls and whose
 * {@code delta} is the part left over for the listeners further out.</li>
 * <li>allowScroll(delta): every other listener of the gesture may restrict the consumed part; the
 * default allows all of it.</li>
 * <li>doScroll(delta, scroll, descriptor): the taking listener scrolls by {@code scroll}, the
 * allowed part, and returns what it actually scrolled.</li>
 * </ol>
 */
public interface OnGestureListener {

    /**
     * Returning true keeps this listener in the gesture's chain for all later callbacks; false
     * drops it until the next down.
     */
    boolean onDown(MotionEvent e);

    /**
     * The last pointer went up.
     */
    boolean onUp(MotionEvent e);

    /**
     * Returning true keeps the fling from reaching listeners further out and the external
     * listener.
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    boolean onSingleTapUp(MotionEvent e);

    void onShowPress(MotionEvent e);

    void onLongPress(MotionEvent e);

    /**
     * Gets the part of the offset that inner listeners left; null declines and passes the same
     * offset outward.
     */
    ScrollDescriptor canScroll(Vector2D offset);

    /**
     * Called on every listener in the chain except the taker; null cancels the taker's scroll for
     * this step, and the answer returned is handed to the next listener asked.
     */
    Vector2D allowScroll(Vector2D delta);

    /**
     * delta is the offset that was offered to this listener, scroll the amount left after the
     * other listeners had their say.
     */
    Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor);

    /**
     * The gesture ended without an up event.
     */
    void onCancel();

    /**
     * An integer 2-D vector: a scroll offset or amount in pixels.
     */
    class Vector2D {
        public int x;
        public int y;

        public Vector2D() {
        }

        public Vector2D(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The dispatcher stops offering a scroll once its leftover is zero on both axes.
         */
        public boolean isZero() {
            return x == 0 && y == 0;
        }

        @Override
        public String toString() {
            return "[" + x + ", " + y + "]";
        }
    }

    /**
     * The answer of canScroll: what the listener consumes and the delta it leaves to others.
     */
    class ScrollDescriptor {
        /**
         * Both start at zero, so a descriptor returned unchanged scrolls nothing, leaves nothing,
         * and still ends the offer to listeners further out.
         */
        public Vector2D delta = new Vector2D();
        public Vector2D consumed = new Vector2D();
    }

    /**
     * Declines everything: false, null and no-ops, except allowScroll, which allows the whole
     * delta.
     */
    class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {

        /**
         * A subclass that keeps this answer is dropped from the chain right after the hit test,
         * though its double-tap side still hears taps.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D offset) {
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the instance it was given, neither copied nor restricted.
            return delta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            return null;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }
}
