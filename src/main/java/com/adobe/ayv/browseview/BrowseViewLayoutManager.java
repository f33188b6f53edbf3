/*
 * A RecyclerView layout manager that places each card at a fixed rectangle computed from its
 * matrix row, column and span, and scrolls by a single vertical offset. Every layout pass detaches
 * all views, then adds and lays out only the cards whose rectangles meet the viewport, and
 * recycles the rest. During that pass it records impressions for focused views and, when the last
 * card is reached, starts one background load of the collection's next page. The offset, the focus
 * flag, the impression set and the loading flag are the state shared by these paths.
 */
package com.adobe.ayv.browseview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.BannerEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.browseview.view.BrowseView;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.controller.BrowseViewController;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.Card;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lays the cards of the browse view out on the card matrix's grid and scrolls it vertically. A
 * card at row r and column c spanning w x h cells sits at the lateral margin plus c cells and
 * gutters from the left, and at the top margin plus r rows (cell and gutter each) from the top.
 * While the browse view has the focus, each card laid out in view is counted once as an
 * impression. Once the last card comes into view, the collection's next page of elements is
 * loaded; its cards are added to the matrix.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;

    /**
     * Set when attached; while null, getCardAdapter gives null, so bounds, content height and
     * scrolling all act as if there were no cards.
     */
    private BrowseView _browseView = null;
    /**
     * Pixels of content scrolled above the viewport's top, kept within 0 to getMaxScroll().
     */
    private int _scrollOffset = 0;
    private boolean _isFocused = false;
    /** elements counted as impressions while focused; cleared when the focus goes */
    private final Set<CollectionElement> _impressions = new HashSet<>();
    /**
     * Atomic because it is set on the UI thread and cleared on an executor thread.
     */
    private final AtomicBoolean _isLoadingMoreElements = new AtomicBoolean(false);

    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor, NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents, ArticleEvents articleEvents,
                                   BannerEvents bannerEvents, BrowseViewController controller) {
        _threadUtils = threadUtils;
        _executor = executor;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
    }

    public void onFocus() {
        _isFocused = true;
        // Cards already laid out while unfocused were not counted, so they are counted now.
        for (int i = 0; i < getChildCount(); i++) {
            trackImpression(getChildAt(i));
        }
    }

    public void onUnfocus() {
        _isFocused = false;
        // Clearing the set means the same cards count again at the next focus.
        _impressions.clear();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Throws ClassCastException if this manager is attached to a RecyclerView that is not a
        // BrowseView.
        _browseView = (BrowseView) view;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        // For example, 1200 px of content in an 800 px viewport scrolls, while content exactly as
        // tall as the viewport does not.
        return getContentHeight() > getViewportHeight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Re-clamped because content or viewport height may have changed since the last pass; for
        // example, an offset of 900 with a new maximum of 400 becomes 400.
        _scrollOffset = Math.max(0, Math.min(_scrollOffset, getMaxScroll()));
        fill(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // Layouts run off the main thread do not notify the controller.
        if (_threadUtils.isMainThread()) {
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The offset is clamped, and only the part actually moved is returned, which tells
        // RecyclerView where an edge was hit; for example, an offset of 350, a maximum of 400 and
        // a dy of 100 give 400, and 50 is consumed.
        int newOffset = Math.max(0, Math.min(_scrollOffset + dy, getMaxScroll()));
        int consumed = newOffset - _scrollOffset;
        // No movement means no relayout.
        if (consumed != 0) {
            _scrollOffset = newOffset;
            fill(recycler, state);
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Puts the card's top at the viewport's top, clamped, so a card near the end stops lower;
        // null bounds, meaning not yet measured or out of range, leave the offset alone.
        Rect bounds = cardBounds(position);
        if (bounds != null) {
            _scrollOffset = Math.max(0, Math.min(bounds.top, getMaxScroll()));
            // The new offset takes effect in the next onLayoutChildren pass.
            requestLayout();
        }
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getContentHeight();
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // The extent never exceeds the content, so the scrollbar fills its track when nothing
        // scrolls.
        return Math.min(getViewportHeight(), getContentHeight());
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _scrollOffset;
    }

    /*
     * private
     */

    /**
     * Lays out the cards that meet the viewport and recycles the others.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every pass starts from nothing on screen and rebuilds from all positions, so views not
        // re-added below stay in the scrap.
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        int viewportTop = _scrollOffset;
        int viewportBottom = _scrollOffset + getViewportHeight();

        for (int position = 0; position < itemCount; position++) {
            Rect bounds = cardBounds(position);
            // The comparisons are strict, so a card whose edge exactly touches the viewport's top
            // or bottom is still laid out.
            if (bounds == null || bounds.bottom < viewportTop || bounds.top > viewportBottom) {
                continue;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            // Each card is measured to exactly its computed span, whatever size it asks for.
            child.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
            // Converts content coordinates to view coordinates; for example, a card top of 600
            // with an offset of 500 and top padding of 16 is placed at 116.
            layoutDecorated(child, bounds.left + getPaddingLeft(), bounds.top - _scrollOffset + getPaddingTop(),
                    bounds.right + getPaddingLeft(), bounds.bottom - _scrollOffset + getPaddingTop());
            trackImpression(child);
            // The next page is requested only when the last card is actually laid out, that is,
            // when it meets the viewport.
            if (position == itemCount - 1) {
                loadMoreElementsIfNeeded();
            }
        }

        // Views left in the scrap are no longer shown.
        for (RecyclerView.ViewHolder holder : recycler.getScrapList().toArray(new RecyclerView.ViewHolder[0])) {
            removeAndRecycleView(holder.itemView, recycler);
        }
    }

    /**
     * The card's place in content coordinates, or null before the browse view is measured.
     */
    private Rect cardBounds(int position) {
        CardAdapter adapter = getCardAdapter();
        // A cell width of 0 or less means the browse view has not measured itself yet; a position
        // past the matrix's end gives null as well.
        if (adapter == null || _browseView.getCellWidth() <= 0 || position >= adapter.getItemCount()) {
            return null;
        }
        Card card = adapter.getCard(position);
        int cellsWide = card.getWidth();
        int cellsHigh = card.getHeight();

        int cellWidth = _browseView.getCellWidth();
        int cellHeight = _browseView.getCellHeight();
        // A negative gutter or margin is treated as 0, here and in getContentHeight, so the two
        // calculations agree.
        int gutter = Math.max(0, _browseView.getGutterPx());
        // For example, a lateral margin of 20, a gutter of 10, a cell width of 100, column 2 and a
        // width of 2 cells give left = 20 + 2 × 110 = 240 and right = 240 + 200 + 10 = 450.
        int left = Math.max(0, _browseView.getLateralMarginPx()) + card.getColumn() * (cellWidth + gutter);
        int top = Math.max(0, _browseView.getTopMarginPx()) + card.getRow() * (cellHeight + gutter);
        return new Rect(left, top, left + cellsWide * cellWidth + (cellsWide - 1) * gutter,
                top + cellsHigh * cellHeight + (cellsHigh - 1) * gutter);
    }

    private CardAdapter getCardAdapter() {
        return _browseView != null && _browseView.getAdapter() instanceof CardAdapter
                ? (CardAdapter) _browseView.getAdapter() : null;
    }

    private int getViewportHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * The top margin and every row with its gutter, as the browse view measures it.
     */
    private int getContentHeight() {
        CardAdapter adapter = getCardAdapter();
        if (adapter == null) {
            return 0;
        }
        int rows = adapter.getCardMatrix().getHeight();
        // Each row adds one cell and one gutter, including the last row, and there is no bottom
        // margin; for example, a top margin of 20 with 3 rows of 200 and a gutter of 10 gives 650.
        return Math.max(0, _browseView.getTopMarginPx())
                + rows * (_browseView.getCellHeight() + Math.max(0, _browseView.getGutterPx()));
    }

    private int getMaxScroll() {
        return Math.max(0, getContentHeight() - getViewportHeight());
    }

    /**
     * Loads the next page of the chunk the matrix follows, one request at a time.
     */
    private void loadMoreElementsIfNeeded() {
        // Called only from fill after cardBounds returned non-null, so the adapter and browse view
        // used here are present.
        final Collection collection = _browseView.getCollection();
        final ISignalingPagedChunk chunk = getCardAdapter().getCardMatrix().getPagedChunk();
        // compareAndSet is tested last, so the flag is set only when a load really starts;
        // otherwise an early return would leave it stuck at true.
        if (collection == null || chunk == null || chunk.isComplete() || !_isLoadingMoreElements.compareAndSet(false, true)) {
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the executor thread until the page arrives, keeping the flag set so
                    // that layouts in the meantime start no second request.
                    collection.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT).waitForCompletion();
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "Failed to load more elements");
                } finally {
                    // Cleared on success and on failure, so a failed load is retried the next time
                    // the last card is laid out.
                    _isLoadingMoreElements.set(false);
                }
            }
        });
    }

    private void trackImpression(View child) {
        if (!_isFocused || !(child instanceof CardView)) {
            return;
        }
        final CollectionElement element = ((CardView) child).getCollectionElement();
        // Each element counts once per focus period, as the set rejects a repeat; a view with no
        // element counts nothing.
        if (element == null || !_impressions.add(element)) {
            return;
        }
        // The element's content is resolved, and the matching event sent, off the UI thread;
        // content that is none of the three kinds is not tracked.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentElement<?> content = element.getContentElement();
                if (content instanceof Article) {
                    _articleEvents.trackImpression(element);
                } else if (content instanceof Collection) {
                    _collectionEvents.trackImpression(element);
                } else if (content instanceof Banner) {
                    _bannerEvents.trackImpression(element);
                }
            }
        });
    }
}
