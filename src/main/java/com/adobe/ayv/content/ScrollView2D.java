/*
 * Maps gesture callbacks from the central dispatch onto the view's scroll position and scale.
 * canScroll decides how much of each offset this view takes and doScroll moves the content.
 * onFling, onUp and onCancel hand off to an OverScroller, which computeScroll steps each frame.
 * Zooming never resizes children: applyChildScale sets their scale and translation so the whole
 * content grows about its origin, and every limit is multiplied by the current scale. When
 * movement stops, a scroll end is posted; it first sends scalable children their resting viewport
 * and then tells the listeners. Per-gesture state is reset in onDown, so the callbacks are
 * expected in down, scroll, fling and up order.
 */
package com.adobe.ayv.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ScrollerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

/**
 * A two-dimensional scroller over content made of equal-width chunks side by side (e.g. one
 * article per chunk). Its children are laid out by their RelativeLayout margins and scrolled with
 * the view's scroll position; with snapping, scrolls and flings settle on a chunk boundary, one
 * chunk per fling. The content can be zoomed (pinch or double tap, or setScalingFactor); scroll
 * positions are in scaled pixels.
 * <p>
 * It gets its gestures from the central gesture dispatch (it is an OnGestureListener, a pinch
 * listener and a double-tap listener), not from its own touch events. A scroll it cannot make,
 * e.g. at an edge without overscroll, is left to the listeners further out.
 * <p>
 * Children that are IScalableContent are told the scale and the part of them that is visible, in
 * their own unscaled coordinates: fast while a gesture runs, and once more when it settles.
 */
public class ScrollView2D extends RelativeLayout implements OnGestureListener, IScalableContent,
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener {

    public interface ScrollListener {
        void onScrollChanged(View v, int x, int y, int oldx, int oldy);

        /**
         * A scroll (drag, fling or animated move) came to rest; the directions are those of its
         * last movement.
         */
        void onScrollEnd(Direction xDirection, Direction yDirection);
    }

    public enum SnappingType {
        /**
         * Scrolls stop anywhere.
         */
        NONE,
        /**
         * Horizontal scrolls settle on a chunk boundary, and a fling moves one chunk.
         */
        HORIZONTAL_ONLY,
    }

    /**
     * Where in the viewport to look for a chunk.
     */
    public enum ViewportRegion {
        LEFT,
        RIGHT,
    }

    public enum OverscrollType {
        /**
         * Scrolling stops at the content's edges.
         */
        NONE,
        /**
         * Horizontal scrolling goes past the edges with resistance and springs back on release.
         */
        BOUNCE,
    }

    /**
     * Direction the viewport moved over the content: RIGHT means the scroll x grew.
     */
    public enum Direction {
        NONE,
        LEFT,
        RIGHT,
        UP,
        DOWN,
    }

    /**
     * setScale keeps every scale between the minimum scaling factor and this maximum.
     */
    private static final float MAXIMUM_SCALING_FACTOR = 4.0f;
    private static final float DOUBLE_TAP_SCALING_FACTOR = 2.0f;
    /**
     * Past an edge in BOUNCE mode, a drag moves the content half as far as the finger.
     */
    private static final float OVERSCROLL_RESISTANCE = 0.5f;
    /**
     * Duration of every startScroll animation: snapping, paging flings and settling.
     */
    private static final int SNAP_DURATION_MS = 300;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DpsGestureDetector _gestureDetector;

    @Inject
    ScrollerFactory _scrollerFactory;

    private final OverScroller _scroller;
    private final int _minimumFlingVelocity;
    private final List<ScrollListener> _scrollListeners = new CopyOnWriteArrayList<ScrollListener>();

    private SnappingType _snappingType = SnappingType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;
    /**
     * Chunk width and content height are unscaled, and every use multiplies them by
     * _scalingFactor. A zero width or count gives a max scroll x of 0 and makes getChunkIndex
     * return 0.
     */
    private int _chunkWidth = 0;
    private int _chunkCount = 0;
    private int _contentHeight = 0;

    private float _scalingFactor = 1.0f;
    private float _minimumScalingFactor = 1.0f;
    // Size of the viewport before the view is laid out.
    private int _viewportWidth = 0;
    private int _viewportHeight = 0;

    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _horizontalNavigationEnabled = true;

    // The current gesture.
    private int _downScrollX = 0;
    /**
     * Set only when doScroll actually moved the view. onFling refuses gestures that never
     * scrolled, and onUp does not settle them.
     */
    private boolean _gestureScrolled = false;
    /**
     * Null until the gesture's first canScroll call fixes its main axis; TRUE means horizontal.
     * Paging flings need TRUE.
     */
    private Boolean _gestureHorizontal = null;
    /**
     * True while the scroller drives the position. computeScroll clears it and schedules the
     * scroll end once the scroller finishes.
     */
    private boolean _animating = false;
    /**
     * Remembers that children carry a non-unit scale, so a return to scale 1 still resets them
     * once.
     */
    private boolean _childScaleApplied = false;
    /**
     * Direction of the last move on each axis. It is reported with onScrollEnd and reset to NONE
     * afterwards.
     */
    private Direction _lastXDirection = Direction.NONE;
    private Direction _lastYDirection = Direction.NONE;

    private final Runnable _scrollEndRunnable = new Runnable() {
        @Override
        public void run() {
            notifyScrollEnd();
        }
    };

    public ScrollView2D(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Injection has to come first, because the scroller is created through the injected
        // _scrollerFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        setClipChildren(true);
    }

    /*
     * Configuration
     */

    /**
     * @param snappingType         how scrolls settle.
     * @param chunkWidth           the width of one chunk, unscaled.
     * @param chunkCount           the number of chunks side by side.
     * @param height               the content height, unscaled.
     * @param minimumScalingFactor the smallest scale the content may be zoomed out to.
     */
    public void setDimensionsOfScrollableContent(final SnappingType snappingType, final int chunkWidth, final int chunkCount,
                                                 final int height, final float minimumScalingFactor) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunkCount = chunkCount;
        _contentHeight = height;
        _minimumScalingFactor = minimumScalingFactor;
        // A larger new minimum pulls the current scale up at once. The position is then clamped to
        // the new content size.
        if (_scalingFactor < _minimumScalingFactor) {
            setScale(_minimumScalingFactor);
        }
        clampScrollPosition();
    }

    public void addScrollListener(final ScrollListener listener) {
        // Null and duplicates are ignored. The copy-on-write list lets a listener remove itself
        // while it is being notified.
        if (listener != null && !_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void removeScrollListener(final ScrollListener listener) {
        _scrollListeners.remove(listener);
    }

    public void setHorizontalOverscrollType(final OverscrollType overscrollType) {
        _horizontalOverscrollType = overscrollType;
    }

    public void setScalingEnabled(final boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(final boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * Without horizontal navigation the content does not scroll sideways unless it is zoomed in.
     */
    public void setHorizontalNavigationEnabled(final boolean enabled) {
        _horizontalNavigationEnabled = enabled;
    }

    public float getScalingFactor() {
        return _scalingFactor;
    }

    /*
     * Position
     */

    /**
     * The chunk at the left or right edge of the viewport, within 0 and chunkCount - 1.
     */
    public int getChunkIndex(final ViewportRegion region) {
        // Example: chunk width 1000 at scale 1, scroll x 2500 and a 1000-wide viewport. LEFT gives
        // floor(2500/1000) = 2, and RIGHT uses x 3499 to give 3.
        final float scaledChunkWidth = _chunkWidth * _scalingFactor;
        if (scaledChunkWidth <= 0 || _chunkCount <= 0) {
            return 0;
        }
        // RIGHT looks at the last visible pixel column, so a viewport aligned exactly on a
        // boundary does not count the next chunk.
        final int x = region == ViewportRegion.LEFT ? getScrollX() : getScrollX() + getViewportWidth() - 1;
        final int index = (int) Math.floor(x / scaledChunkWidth);
        return Math.max(0, Math.min(_chunkCount - 1, index));
    }

    /**
     * Scrolls to a position in scaled pixels.
     *
     * @param snap whether the position is moved to the nearest chunk boundary first.
     */
    public void scrollToScaledPosition(final int x, final int y, final boolean animate, final boolean snap) {
        int targetX = x;
        if (snap) {
            // Snapping comes before clamping, so a snapped target beyond the end is pulled back to
            // the max scroll x.
            targetX = snapX(targetX);
        }
        targetX = clamp(targetX, 0, getMaxScrollX());
        final int targetY = clamp(y, 0, getMaxScrollY());

        // Stops any running fling or snap, so it cannot override the new position on the next
        // frame.
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        if (animate) {
            startScroll(targetX, targetY);
        } else {
            // A jump ends any animated state but still reports a scroll end.
            _animating = false;
            scrollTo(targetX, targetY);
            scheduleScrollEnd();
        }
    }

    /**
     * Ends a running scroll animation at its final position.
     */
    public void finishAnimation() {
        // Jumping to the scroller's final position gives the same result as letting the animation
        // run out.
        if (!_scroller.isFinished()) {
            final int finalX = _scroller.getFinalX();
            final int finalY = _scroller.getFinalY();
            _scroller.abortAnimation();
            scrollTo(finalX, finalY);
        }
        // Clearing _animating here means computeScroll will not report the same end a second time.
        if (_animating) {
            _animating = false;
            scheduleScrollEnd();
        }
    }

    /*
     * IScalableContent
     */

    /**
     * @param scalingFactor        the scale to show the content at.
     * @param minimumScalingFactor the smallest scale it may be zoomed out to.
     * @param viewport             the area this view shows; its size stands for the view's size
     *                             until the view is laid out.
     * @param fastTransition       whether more changes follow soon (children may skip work).
     */
    @Override
    public void setScalingFactor(final float scalingFactor, final float minimumScalingFactor, final Rect viewport, final boolean fastTransition) {
        // The minimum is stored before setScale, so the new scale is clamped against it.
        _minimumScalingFactor = minimumScalingFactor;
        if (viewport != null) {
            // Kept for the time before layout; getViewportWidth and getViewportHeight prefer the
            // laid-out size once there is one.
            _viewportWidth = viewport.width();
            _viewportHeight = viewport.height();
        }
        setScale(scalingFactor);
        clampScrollPosition();
        // Children get viewports computed from the new scale and the clamped position.
        notifyScalableChildren(fastTransition, true);
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean fastTransition) {
        if (viewport != null) {
            _viewportWidth = viewport.width();
            _viewportHeight = viewport.height();
        }
        clampScrollPosition();
        // Only the visible part changed, so children get setViewportWhenScaled rather than a new
        // scale.
        notifyScalableChildren(fastTransition, false);
    }

    /*
     * OnGestureListener
     */

    @Override
    public boolean onDown(final MotionEvent e) {
        // A touch stops a fling or snap in progress, so the finger catches the content where it
        // is.
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        // The scroll x at touch down decides which chunk a paging fling starts from.
        _downScrollX = getScrollX();
        _gestureScrolled = false;
        _gestureHorizontal = null;
        return true;
    }

    @Override
    public boolean onUp(final MotionEvent e) {
        final boolean scrolled = _gestureScrolled;
        // When a fling has already started the scroller, the fling decides where the content
        // stops. Otherwise the drag is settled here.
        if (scrolled && _scroller.isFinished()) {
            settle();
        }
        _gestureScrolled = false;
        // Reports whether this view scrolled, so a touch that never moved it is left to others.
        return scrolled;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        if (!_gestureScrolled) {
            return false;
        }

        if (isPaging()) {
            // Slow or mostly vertical flings are refused while paging. The drag is then settled to
            // the nearest boundary instead.
            if (Math.abs(velocityX) < _minimumFlingVelocity || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }
            final int scaledChunkWidth = Math.round(_chunkWidth * _scalingFactor);
            // Counts from the chunk nearest the touch-down position, not the current one, so one
            // fling moves exactly one chunk. Example: chunk width 1000 and touch down at x 2100
            // give start chunk 2, and a leftward finger fling targets x 3000.
            final int startChunk = Math.round((float) _downScrollX / scaledChunkWidth);
            // A finger moving left (negative velocity) brings the next chunk in.
            final int targetChunk = clamp(startChunk + (velocityX < 0 ? 1 : -1), 0, Math.max(0, _chunkCount - 1));
            startScroll(clamp(targetChunk * scaledChunkWidth, 0, getMaxScrollX()), clamp(getScrollY(), 0, getMaxScrollY()));
            return true;
        }

        final boolean zoomed = _scalingFactor > _minimumScalingFactor;
        // Unzoomed, a gesture fixed as vertical flings only vertically. Zoomed in, both axes fling
        // when horizontal scrolling is possible.
        final boolean horizontal = canScrollHorizontally() && (zoomed || !Boolean.FALSE.equals(_gestureHorizontal));
        // Without horizontal flinging, minX and maxX are both the current x, which pins the fling
        // to that column.
        final int minX = horizontal ? 0 : getScrollX();
        final int maxX = horizontal ? getMaxScrollX() : getScrollX();
        // Velocities are negated, because a finger moving left (negative velocity) must increase
        // the scroll x.
        _scroller.fling(getScrollX(), getScrollY(), horizontal ? Math.round(-velocityX) : 0, Math.round(-velocityY),
                minX, Math.max(minX, maxX), 0, getMaxScrollY());
        _animating = true;
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    /**
     * Takes the part of the offset this view can scroll. The gesture's first offset fixes its main
     * axis; the other axis is scrolled too only while zoomed in.
     */
    @Override
    public ScrollDescriptor canScroll(final Vector2D offset) {
        if (_gestureHorizontal == null) {
            // Ties go to horizontal: a first offset of (5,5) makes the gesture horizontal.
            _gestureHorizontal = Math.abs(offset.x) >= Math.abs(offset.y);
        }
        final boolean zoomed = _scalingFactor > _minimumScalingFactor;

        int consumedX = 0;
        int consumedY = 0;
        if ((_gestureHorizontal || zoomed) && canScrollHorizontally()) {
            // With BOUNCE the whole horizontal offset is claimed even past the edges, so doScroll
            // can apply resistance. Otherwise only the part that stays in range is claimed.
            // Example: at scroll x 10 without bounce, an offset of -30 claims -10 and passes -20
            // on.
            consumedX = _horizontalOverscrollType == OverscrollType.BOUNCE
                    ? offset.x
                    : clamp(getScrollX() + offset.x, 0, getMaxScrollX()) - getScrollX();
        }
        if (!_gestureHorizontal || zoomed) {
            consumedY = clamp(getScrollY() + offset.y, 0, getMaxScrollY()) - getScrollY();
        }
        // Null tells the dispatch that this view takes none of the offset, so outer listeners can
        // scroll instead.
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
    public Vector2D allowScroll(final Vector2D delta) {
        // Every delta is accepted unchanged; the limits are applied in canScroll and doScroll.
        return delta;
    }

    @Override
    public Vector2D doScroll(final Vector2D delta, final Vector2D scroll, final ScrollDescriptor descriptor) {
        // No scrolling under a pinch.
        if (_gestureDetector != null && _gestureDetector.isScaling()) {
            return new Vector2D();
        }

        int dx = scroll.x;
        final int maxX = getMaxScrollX();
        final int x = getScrollX();
        if (_horizontalOverscrollType == OverscrollType.BOUNCE) {
            // Past an edge the content follows the finger at reduced speed, up to a quarter view.
            if ((x + dx < 0 && dx < 0) || (x + dx > maxX && dx > 0)) {
                // Example: at x 0, a drag of -20 moves the content by -10.
                dx = Math.round(dx * OVERSCROLL_RESISTANCE);
            }
            // The overshoot is capped at a quarter of the viewport on either side. Example: a
            // width of 1000 allows x from -250 to max + 250.
            final int limit = getViewportWidth() / 4;
            dx = clamp(x + dx, -limit, maxX + limit) - x;
        } else {
            dx = clamp(x + dx, 0, maxX) - x;
        }
        // Vertical movement never overscrolls.
        final int dy = clamp(getScrollY() + scroll.y, 0, getMaxScrollY()) - getScrollY();

        if (dx != 0 || dy != 0) {
            _gestureScrolled = true;
            // A drag takes over from any animated state, so computeScroll does not report a scroll
            // end while the finger is moving.
            _animating = false;
            scrollBy(dx, dy);
        }
        // Returns the movement actually made, which resistance and clamping may have cut down from
        // the request.
        return new Vector2D(dx, dy);
    }

    @Override
    public void onCancel() {
        // A cancelled gesture is settled like a released one, so the view does not stay in
        // overscroll or between chunks.
        if (_gestureScrolled && _scroller.isFinished()) {
            settle();
        }
        _gestureScrolled = false;
    }

    /*
     * Pinch
     */

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        if (_scroller.isFinished() == false) {
            _scroller.forceFinished(true);
        }
        // Any running animation is stopped either way. With scaling off, the pinch is declined.
        return _scalingEnabled;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        final int[] location = new int[2];
        // The detector's focus is in screen coordinates. Subtracting the view's screen position
        // gives the view coordinates that scaleAround expects.
        getLocationOnScreen(location);
        scaleAround(_scalingFactor * detector.getScaleFactor(), detector.getFocusX() - location[0], detector.getFocusY() - location[1]);
        // Fast updates while the pinch runs. onScaleEnd sends the final update with fastTransition
        // false.
        notifyScalableChildren(true, true);
        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        // Settling may start a snap animation. Children get the final scale now and hear of the
        // resting viewport again when the scroll ends.
        settle();
        notifyScalableChildren(false, true);
    }

    /*
     * Double tap
     */

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        return false;
    }

    /**
     * Zooms in to twice the minimum scale around the tap, or back out to the minimum.
     */
    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        if (!_doubletapEnabled || !_scalingEnabled) {
            return false;
        }
        final int[] location = new int[2];
        getLocationOnScreen(location);
        // Example: with a minimum of 0.5 and a current scale of 0.5, the tap zooms to 1.0. Any
        // scale above the minimum goes back to 0.5.
        final float target = _scalingFactor > _minimumScalingFactor
                ? _minimumScalingFactor : _minimumScalingFactor * DOUBLE_TAP_SCALING_FACTOR;
        scaleAround(target, e.getRawX() - location[0], e.getRawY() - location[1]);
        settle();
        notifyScalableChildren(false, true);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        return false;
    }

    /*
     * View
     */

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's current position and asks for another frame. The
        // first frame after the scroller finishes reports the end, once.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (_animating) {
            _animating = false;
            scheduleScrollEnd();
        }
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldx, final int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (x != oldx) {
            // RIGHT and DOWN mean the scroll offset grew, that is, the viewport moved that way
            // over the content.
            _lastXDirection = x > oldx ? Direction.RIGHT : Direction.LEFT;
        }
        if (y != oldy) {
            _lastYDirection = y > oldy ? Direction.DOWN : Direction.UP;
        }
        for (ScrollListener listener : _scrollListeners) {
            listener.onScrollChanged(this, x, y, oldx, oldy);
        }
        // At scale 1 children are not told of plain scrolls. Once zoomed, every scroll step sends
        // them a fast viewport update.
        if (_scalingFactor != 1.0f) {
            notifyScalableChildren(true, false);
        }
    }

    /**
     * Children take the size their layout params give, however far out their margins place them
     * (RelativeLayout itself would squeeze a child placed beyond its right edge).
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view takes the size its parent offers; its children do not affect it.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        final int availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        final int availableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                // RelativeLayout rules play no part here, only width and height. An exact size is
                // kept, MATCH_PARENT fills the padded area, and WRAP_CONTENT is bounded by it.
                child.measure(childMeasureSpec(params.width, availableWidth), childMeasureSpec(params.height, availableHeight));
            }
        }
    }

    /**
     * Each child is placed by its left and top margins.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                // Only the margins position a child; RelativeLayout rules are ignored.
                final int left = getPaddingLeft() + params.leftMargin;
                final int top = getPaddingTop() + params.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
        // The scale is applied again after layout, because the translations depend on each child's
        // left and top.
        applyChildScale();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the max scroll, so the position is pulled back into range.
        clampScrollPosition();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Gestures come from the central dispatch.
        return false;
    }

    /*
     * private
     */

    private boolean isPaging() {
        // Paging applies only when unzoomed and only to a gesture whose first offset was
        // horizontal.
        return _snappingType == SnappingType.HORIZONTAL_ONLY && _scalingFactor <= _minimumScalingFactor
                && Boolean.TRUE.equals(_gestureHorizontal);
    }

    private boolean canScrollHorizontally() {
        // Horizontal scrolling needs content wider than the viewport, plus either navigation
        // enabled or a zoom above the minimum.
        return (_horizontalNavigationEnabled || _scalingFactor > _minimumScalingFactor) && getMaxScrollX() > 0;
    }

    private int getViewportWidth() {
        // Before layout the width is 0, so the size last passed to setScalingFactor or
        // setViewportWhenScaled is used.
        return getWidth() > 0 ? getWidth() : _viewportWidth;
    }

    private int getViewportHeight() {
        return getHeight() > 0 ? getHeight() : _viewportHeight;
    }

    private int getMaxScrollX() {
        // Example: 3 chunks of 1000 at scale 1.5 are 4500 wide, so with a 1000-wide viewport the
        // max scroll x is 3500.
        return Math.max(0, Math.round(_chunkWidth * _chunkCount * _scalingFactor) - getViewportWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, Math.round(_contentHeight * _scalingFactor) - getViewportHeight());
    }

    private int snapX(final int x) {
        if (_snappingType != SnappingType.HORIZONTAL_ONLY) {
            return x;
        }
        final int scaledChunkWidth = Math.round(_chunkWidth * _scalingFactor);
        if (scaledChunkWidth <= 0) {
            return x;
        }
        // Rounds to the nearest boundary: with a chunk width of 1000, x 1499 snaps to 1000 and x
        // 1500 to 2000.
        return Math.round((float) x / scaledChunkWidth) * scaledChunkWidth;
    }

    /**
     * Brings the position back within the content and, when paging, onto a chunk boundary.
     */
    private void settle() {
        int x = getScrollX();
        // No snapping while zoomed in, so a zoomed page can rest anywhere.
        if (_snappingType == SnappingType.HORIZONTAL_ONLY && _scalingFactor <= _minimumScalingFactor) {
            x = snapX(x);
        }
        x = clamp(x, 0, getMaxScrollX());
        final int y = clamp(getScrollY(), 0, getMaxScrollY());
        // A position that needs no correction reports its scroll end right away. Otherwise the end
        // comes when the animation finishes.
        if (x != getScrollX() || y != getScrollY()) {
            startScroll(x, y);
        } else {
            scheduleScrollEnd();
        }
    }

    private void startScroll(final int x, final int y) {
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        // The scroller takes distances, not targets, hence the subtraction from the current
        // position.
        _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION_MS);
        _animating = true;
        postInvalidateOnAnimation();
    }

    private void clampScrollPosition() {
        final int x = clamp(getScrollX(), 0, getMaxScrollX());
        final int y = clamp(getScrollY(), 0, getMaxScrollY());
        if (x != getScrollX() || y != getScrollY()) {
            scrollTo(x, y);
        }
    }

    /**
     * Zooms to the scale (kept within its limits) keeping the content under the focus point (in
     * view coordinates) in place.
     */
    private void scaleAround(final float scalingFactor, final float focusX, final float focusY) {
        final float oldScale = _scalingFactor;
        setScale(scalingFactor);
        // The ratio uses the clamped scale, so pinching past a limit does not move the content.
        final float ratio = _scalingFactor / oldScale;
        // Keeps the content point under the focus in place: that point is at scrollX + focusX and
        // moves to (scrollX + focusX) * ratio. Example: scroll 0 and focus 100, going from scale 1
        // to 2, gives scroll x 100.
        final int x = Math.round((getScrollX() + focusX) * ratio - focusX);
        final int y = Math.round((getScrollY() + focusY) * ratio - focusY);
        scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
    }

    private void setScale(final float scalingFactor) {
        _scalingFactor = Math.max(_minimumScalingFactor, Math.min(MAXIMUM_SCALING_FACTOR, scalingFactor));
        applyChildScale();
    }

    /**
     * Scales every child about the content origin: each child is scaled about its own top left
     * corner and moved to its scaled position.
     */
    private void applyChildScale() {
        // Unscaled children are left alone unless a scale has to be undone.
        if (_scalingFactor == 1.0f && !_childScaleApplied) {
            return;
        }
        // Records whether a non-unit scale is now applied.
        _childScaleApplied = _scalingFactor != 1.0f;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(_scalingFactor);
            child.setScaleY(_scalingFactor);
            // With the pivot at the child's corner, scaling keeps that corner fixed. The
            // translation then moves it from left to left * scale. Example: a child at left 1000
            // at scale 2 is moved by 1000, to 2000.
            child.setTranslationX(child.getLeft() * (_scalingFactor - 1));
            child.setTranslationY(child.getTop() * (_scalingFactor - 1));
        }
    }

    /**
     * Tells the IScalableContent children the scale and their visible part, in their own unscaled
     * coordinates.
     */
    private void notifyScalableChildren(final boolean fastTransition, final boolean scaleChanged) {
        // Scroll position and viewport size are divided by the scale to get the visible area in
        // unscaled content coordinates, then shifted by each child's left and top. Example: scroll
        // x 2000, scale 2 and width 1000 show content x 1000 to 1500, so a child at left 1000 sees
        // 0 to 500.
        final float left = getScrollX() / _scalingFactor;
        final float top = getScrollY() / _scalingFactor;
        final float right = left + getViewportWidth() / _scalingFactor;
        final float bottom = top + getViewportHeight() / _scalingFactor;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                final Rect viewport = new Rect(Math.round(left) - child.getLeft(), Math.round(top) - child.getTop(),
                        Math.round(right) - child.getLeft(), Math.round(bottom) - child.getTop());
                if (scaleChanged) {
                    ((IScalableContent) child).setScalingFactor(_scalingFactor, _minimumScalingFactor, viewport, fastTransition);
                } else {
                    ((IScalableContent) child).setViewportWhenScaled(viewport, fastTransition);
                }
            }
        }
    }

    private void scheduleScrollEnd() {
        _threadUtils.postOnUiThread(_scrollEndRunnable, 0, true);
    }

    private void notifyScrollEnd() {
        // Zoomed children get a final, non-fast viewport for the resting position before the
        // listeners hear of it.
        if (_scalingFactor != 1.0f) {
            notifyScalableChildren(false, false);
        }
        for (ScrollListener listener : _scrollListeners) {
            listener.onScrollEnd(_lastXDirection, _lastYDirection);
        }
        // Reset so the next scroll end reports only its own movement.
        _lastXDirection = Direction.NONE;
        _lastYDirection = Direction.NONE;
    }

    private static int childMeasureSpec(final int size, final int available) {
        // Example: a width of 300 gives EXACTLY 300, MATCH_PARENT gives EXACTLY the available
        // width, and WRAP_CONTENT (any other negative value) gives AT_MOST the available width.
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        } else if (size == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
