/*
 * Routes the gestures of one detector to the views under the finger. Each down resets the
 * per-gesture state, hit-tests the tree under the root at the event's raw screen point, and keeps
 * only the listeners that accept the down. Later callbacks walk that chain innermost first, and
 * for taps and flings the first taker ends the walk. Scrolls are split along the chain, flings
 * prefer the listener that scrolled first, and pinches go to one chosen target. Taps no view takes
 * fall through to the external listener; until setRoot is called the chain stays empty and only
 * the external listener hears anything.
 */
package com.adobe.ayv.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.collectionview.view.DpsRecyclerView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The central gesture dispatcher. DpsGestureDetector feeds it events in raw screen coordinates.
 * On each down it hit-tests the view tree under the root and collects the views under the finger
 * that are OnGestureListeners, HasOnGestureListeners or HasOnDoubleTapListeners, innermost first.
 * The gesture's events then go to that chain; taps nobody takes go to the external listener.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Null until setRoot; while it is null, onDown collects nothing.
     */
    private View _root = null;
    /**
     * Optional, since every use checks for null; the double-tap callbacks reach it only if it also
     * implements GestureDetector.OnDoubleTapListener.
     */
    private OnGestureListener _externalListener = null;

    // the current gesture
    private final List<OnGestureListener> _chain = new ArrayList<>();
    /**
     * Filled by collect alongside _chain but never filtered by onDown, so a double-tap listener
     * hears taps even when its view declined the down event.
     */
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapChain = new ArrayList<>();
    /**
     * True from a down until onUp; a new down while it is still true means the previous gesture
     * was cut off, so its chain gets onCancel.
     */
    private boolean _gestureOpen = false;
    /** whether a view took this gesture's single tap up */
    private boolean _tapConsumed = false;
    /** the listeners of the lists under the finger; a list takes every tap on it, cards or not */
    private final List<OnGestureListener> _lists = new ArrayList<>();
    /**
     * The first listener that took part of a scroll in this gesture; onFling offers it the fling
     * before anyone else.
     */
    private OnGestureListener _scrollTarget = null;
    /**
     * Set by onScaleBegin, cleared in onScaleEnd and on each down; onScale returns false while it
     * is null.
     */
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;

    /**
     * Takes no arguments; root and external listener arrive later through the setters.
     */
    @Inject
    public DpsGestureListener() {
    }

    /**
     * The view whose tree is hit-tested, normally the window's decor view.
     */
    public void setRoot(View root) {
        _root = root;
    }

    /**
     * Receives the down event and the taps that no view consumed.
     */
    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    /*
     * GestureDetector.OnGestureListener
     */

    @Override
    public boolean onDown(MotionEvent e) {
        // A gesture that never saw its up event was cancelled.
        if (_gestureOpen) {
            // The stale chain holds only the listeners that accepted the old down, so only they
            // are cancelled.
            for (OnGestureListener listener : _chain) {
                listener.onCancel();
            }
        }
        // Every per-gesture field is reset before the hit test, because collect appends to _chain,
        // _doubleTapChain and _lists and skips entries already present.
        _chain.clear();
        _doubleTapChain.clear();
        _lists.clear();
        _scrollTarget = null;
        _scaleTarget = null;
        _gestureOpen = true;
        _tapConsumed = false;

        // Raw coordinates are used because contains compares them with getLocationOnScreen, not
        // with view-local positions.
        if (_root != null) {
            collect(_root, e.getRawX(), e.getRawY());
        }

        // Only the listeners that take the down event follow the rest of the gesture.
        boolean consumed = false;
        // The hit list is copied and _chain rebuilt in the same innermost-first order, so a
        // listener that returns false here is dropped for the whole gesture; e.g. hits [card,
        // list] where only the list accepts leave _chain as [list].
        List<OnGestureListener> hits = new ArrayList<>(_chain);
        _chain.clear();
        for (OnGestureListener listener : hits) {
            if (listener.onDown(e)) {
                _chain.add(listener);
                consumed = true;
            }
        }

        // The external listener sees every down, after the chain, and its answer is ORed in, so
        // the result is true if anyone accepted.
        if (_externalListener != null) {
            consumed |= _externalListener.onDown(e);
        }
        return consumed;
    }

    /**
     * Called by DpsGestureDetector when the last pointer goes up.
     */
    public boolean onUp(MotionEvent e) {
        // Unlike taps, every listener in the chain hears the up, and so does the external
        // listener, whatever earlier ones return.
        boolean consumed = false;
        for (OnGestureListener listener : _chain) {
            consumed |= listener.onUp(e);
        }
        if (_externalListener != null) {
            consumed |= _externalListener.onUp(e);
        }
        // Closing the gesture here keeps the next onDown from cancelling this chain.
        _gestureOpen = false;
        return consumed;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _chain) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The innermost taker wins; an untaken tap goes to the external listener.
        for (OnGestureListener listener : _chain) {
            // A list that takes the tap leaves _tapConsumed false, so onSingleTapConfirmed may
            // still hand the tap to the external listener; any other taker sets it.
            if (listener.onSingleTapUp(e)) {
                _tapConsumed = !_lists.contains(listener);
                return true;
            }
        }
        return _externalListener != null && _externalListener.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Distances are rounded to whole pixels, e.g. 2.6 and -0.4 become [3, 0]; a move under
        // half a pixel on both axes gives zero and stops the loop at once.
        OnGestureListener.Vector2D offset = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
        boolean scrolled = false;

        // Offer the offset innermost first. Whatever a taker leaves in its descriptor's delta goes
        // on to the listeners further out.
        for (OnGestureListener listener : _chain) {
            // Stops once the leftover is used up, so outer listeners are asked only about what
            // inner ones left.
            if (offset.isZero()) {
                break;
            }
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(offset);
            if (descriptor == null) {
                continue;
            }

            // A copy of consumed is passed round, so a listener that edits its argument in place
            // leaves the descriptor's own vector unchanged.
            OnGestureListener.Vector2D allowed = new OnGestureListener.Vector2D(descriptor.consumed.x, descriptor.consumed.y);
            // Every other listener in the chain, inner or outer, may shrink the amount, and each
            // gets the previous answer; a null answer skips the rest. E.g. consumed [0, 30] and an
            // outer listener returning [0, 10] make the taker scroll by 10.
            for (OnGestureListener other : _chain) {
                if (other != listener && allowed != null) {
                    allowed = other.allowScroll(allowed);
                }
            }
            // After a null answer the taker does not scroll, yet it still becomes the scroll
            // target and its delta still moves outward.
            if (allowed != null) {
                listener.doScroll(offset, allowed, descriptor);
            }
            if (_scrollTarget == null) {
                _scrollTarget = listener;
            }
            scrolled = true;
            // The leftover becomes the offer for the next listener out: an offer of [0, 40]
            // answered with consumed [0, 30] and delta [0, 10] leaves 10 for the parent.
            offset = new OnGestureListener.Vector2D(descriptor.delta.x, descriptor.delta.y);
        }
        return scrolled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : _chain) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The listener that scrolled gets the fling first, then the chain innermost first.
        if (_scrollTarget != null && _scrollTarget.onFling(e1, e2, velocityX, velocityY)) {
            return true;
        }
        for (OnGestureListener listener : _chain) {
            // _scrollTarget is skipped here because it already declined above.
            if (listener != _scrollTarget && listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return _externalListener != null && _externalListener.onFling(e1, e2, velocityX, velocityY);
    }

    /*
     * GestureDetector.OnDoubleTapListener
     */

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Confirmed taps go to the double-tap chain innermost first; the first taker ends the
        // walk.
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapChain) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        // A tap that a view already took on its up event does not reach the external listener,
        // unless the view was a list (a tap beside or below its cards).
        return !_tapConsumed && _externalListener instanceof GestureDetector.OnDoubleTapListener
                && ((GestureDetector.OnDoubleTapListener) _externalListener).onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapChain) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        // Unlike the confirmed single tap, _tapConsumed is not checked, so a double tap reaches
        // the external listener even when a view took the single tap up.
        return _externalListener instanceof GestureDetector.OnDoubleTapListener
                && ((GestureDetector.OnDoubleTapListener) _externalListener).onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapChain) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        // Never forwarded to the external listener; false when no view in the double-tap chain
        // takes the event.
        return false;
    }

    /*
     * ScaleGestureDetector.OnScaleGestureListener: the innermost listener of the gesture that
     * handles pinches and accepts the begin gets the pinch.
     */

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Cleared first so a begin nobody accepts leaves no target from an earlier pinch in the
        // same gesture.
        _scaleTarget = null;
        for (OnGestureListener listener : _chain) {
            // Only the filtered chain is asked, so a view that declined the down cannot take the
            // pinch.
            if (listener instanceof ScaleGestureDetector.OnScaleGestureListener
                    && ((ScaleGestureDetector.OnScaleGestureListener) listener).onScaleBegin(detector)) {
                _scaleTarget = (ScaleGestureDetector.OnScaleGestureListener) listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Clearing after the end call means no further onScale reaches this target until a new
        // begin picks one.
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }

    /*
     * Hit test
     */

    /**
     * Adds the listeners of the views under the point, deepest first, and tells whether it added
     * any. Children are visited from the top of the drawing order down; the first child that adds
     * a listener hides the siblings below it, as a view stacked on top of another one does.
     */
    private boolean collect(View view, float rawX, float rawY) {
        // A view that is not VISIBLE still counts if it implements VisibilityOverrider and reports
        // actingVisible; failing visibility or bounds prunes the whole subtree.
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (!visible || !contains(view, rawX, rawY)) {
            return false;
        }

        boolean added = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The loop stops at the first child that added something, so siblings drawn below it
            // are never tested; a child with no listener anywhere inside lets the search go on to
            // the next one down.
            for (int i = group.getChildCount() - 1; i >= 0 && !added; i--) {
                added = collect(group.getChildAt(i), rawX, rawY);
            }
        }

        // The view's own listener is added after its children's, which gives the chain its
        // innermost-first order.
        OnGestureListener listener = null;
        if (view instanceof HasOnGestureListener) {
            listener = ((HasOnGestureListener) view).getOnGestureListener();
        } else if (view instanceof OnGestureListener) {
            listener = (OnGestureListener) view;
        }
        // Duplicates are skipped, so two views sharing one listener place it once, at the
        // innermost of them.
        if (listener != null && !_chain.contains(listener)) {
            _chain.add(listener);
            added = true;
            // Only listeners of DpsRecyclerView views count as lists for the tap rule in
            // onSingleTapUp.
            if (view instanceof DpsRecyclerView) {
                _lists.add(listener);
            }
        }

        GestureDetector.OnDoubleTapListener doubleTapListener = null;
        // A view's own double-tap provider wins; otherwise its gesture listener is used if it also
        // implements OnDoubleTapListener, as SimpleOnGestureListener does.
        if (view instanceof HasOnDoubleTapListener) {
            doubleTapListener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
        } else if (listener instanceof GestureDetector.OnDoubleTapListener) {
            doubleTapListener = (GestureDetector.OnDoubleTapListener) listener;
        }
        if (doubleTapListener != null && !_doubleTapChain.contains(doubleTapListener)) {
            _doubleTapChain.add(doubleTapListener);
            // A double-tap listener alone also counts as added, so it too hides the siblings
            // below.
            added = true;
        }
        return added;
    }

    private static boolean contains(View view, float rawX, float rawY) {
        // Bounds are half-open: a view at screen x 100 with width 50 contains raw x from 100 up
        // to, but not including, 150.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return rawX >= location[0] && rawX < location[0] + view.getWidth()
                && rawY >= location[1] && rawY < location[1] + view.getHeight();
    }
}
