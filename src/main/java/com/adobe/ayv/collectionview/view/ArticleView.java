/*
 * Keeps track of a single ScrollView2D child and forwards gesture callbacks to it only for
 * gestures whose down event it accepted. addView and removeView keep the child count and the
 * stored reference in step. For each gesture, onDown runs a hit test and records whether the
 * scroll view takes that gesture. The fling, canScroll, allowScroll, doScroll, up and cancel
 * callbacks read that flag, and onUp clears it.
 */
package com.adobe.ayv.collectionview.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.ScrollView2D;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class ArticleView extends EntityView implements OnGestureListener {

    /**
     * Number of ScrollView2D children added minus those removed; any count other than one means
     * more than one scroll view was present, which is only logged.
     */
    private AtomicInteger _scrollViewCounter = new AtomicInteger(0);
    private ScrollView2D _scrollView = null;
    /**
     * Set once per gesture in onDown; every later callback forwards to _scrollView only while this
     * is true.
     */
    private boolean _scrollViewReceivedOnDown = false;


    public ArticleView(Activity activity) {
        super(activity);
    }


    /*
    * ViewGroup implementation
    * */

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ScrollView2D) {
            // Only the first add returns 1. A second ScrollView2D gets 2, so _scrollView keeps
            // pointing at the first one.
            if (_scrollViewCounter.incrementAndGet() == 1) {
                _scrollView = (ScrollView2D)child;
            } else {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }


    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Clears the reference and the count together so a later addView starts counting from zero
        // again.
        _scrollView = null;
        _scrollViewCounter.set(0);
    }


    @Override
    public void removeView(final View view) {
        super.removeView(view);
        if (view instanceof ScrollView2D) {
            _scrollView = null;
            // A count left above zero after the decrement means another ScrollView2D had also been
            // added, hence the warning.
            if (_scrollViewCounter.decrementAndGet() != 0) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "ArticleView contains more than one ScrollView");
            }
        }
    }

    /*
    * OnGestureListener implementation
    *
    * Forwards the gesture to the contained ScrollView if the ScrollView received the down event,
    * i.e. when the down event does not pass the child view hit test of the ScrollView
    * */

    @Override
    public boolean onDown(final MotionEvent e) {
        // Raw screen coordinates are passed to the hit test. If the touch lands on a child of the
        // scroll view, the flag stays false and the children keep the gesture.
        if (_scrollView != null && !UiUtils.childViewHitTest(_scrollView, e.getRawX(), e.getRawY())) {
            _scrollViewReceivedOnDown = true;
            _scrollView.onDown(e);
        } else {
            _scrollViewReceivedOnDown = false;
        }
        // Returns true in both branches, so this view claims every down event even when nothing is
        // forwarded.
        return true;
    }


    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return (_scrollViewReceivedOnDown && _scrollView != null) ? _scrollView.onFling(e1, e2, velocityX, velocityY) : false;
    }


    @Override
    public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D offset) {
        // Null tells the caller this view does not scroll by the offset.
        return (_scrollViewReceivedOnDown && _scrollView != null) ? _scrollView.canScroll(offset) : null;
    }


    @Override
    public boolean onUp(final MotionEvent e) {
        boolean result = false;
        if (_scrollViewReceivedOnDown) {
            // Cleared before forwarding, so the next gesture starts unflagged even if the scroll
            // view was removed during this one.
            _scrollViewReceivedOnDown = false;
            if (_scrollView != null) {
                result = _scrollView.onUp(e);
            }
        }
        return result;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent e) {}


    @Override
    public void onLongPress(MotionEvent e) {}


    @Override
    public Vector2D allowScroll(final Vector2D delta) {
        // When not forwarding, the delta passes through unchanged and the whole scroll is allowed.
        return (_scrollViewReceivedOnDown && _scrollView != null) ? _scrollView.allowScroll(delta) : delta;
    }


    @Override
    public Vector2D doScroll(final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor) {
        return (_scrollViewReceivedOnDown && _scrollView != null) ? _scrollView.doScroll(delta, scroll, descriptor) : null;
    }


    @Override
    public void onCancel() {
        // The flag is not reset here; the next onDown sets it anew.
        if (_scrollViewReceivedOnDown && _scrollView != null) {
            _scrollView.onCancel();
        }
    }
}
