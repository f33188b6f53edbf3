/*
 * Shows a fixed-layout article as stacked tiles and draws only the tiles near the one in focus.
 * The constructor adds up the tiles' sizes, and setMaxDimensions scales that to the given width
 * and lays them out. On every lifecycle pass the window range around _focusTileIndex is taken
 * first (updateWindowSize), tiles outside it are released (onLifecycleUpdateStarting), then each
 * location is given its state (setContentLifecycle). setTileState turns a state into a download
 * request, a drawing through loadTile, or a release. Scrolling moves the focus tile, stores the
 * reading position on the collection element and invalidates the windows so a new pass follows.
 * Focus changes drive the analytics and the tiles' focus calls.
 */
package com.adobe.ayv.collectionview.controller;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.content.AssetView;
import com.adobe.ayv.content.ContentFactory;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.content.ScrollView2D;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.overlays.IOverlayDataStore;
import com.adobe.ayv.content.overlays.IOverlayView;
import com.adobe.ayv.content.overlays.OverlayFactory;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.ArticleScrollPosition;
import com.adobe.ayv.model.ScrollPosition;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows a fixed-layout (raster or PDF) article: its tiles stacked top to bottom in a ScrollView2D,
 * each drawn by the ContentFactory (or from its browse thumbnail through the RendererFactory),
 * with the tile's overlays from the OverlayFactory placed over it. The article is scaled to the
 * width it is given. Tiles are downloaded, drawn and released by their lifecycle window around
 * the tile in focus: IN_VIEW is the focused tile, NEAR_UP/DOWN its neighbours, FAR_UP/DOWN the
 * next ones. Open and view analytics are tracked each time the article gets the focus.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController
        implements ScrollView2D.ScrollListener {

    /**
     * Filled by the inject call in the constructor; they are null before it.
     */
    @Inject ContentFactory _contentFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject ViewFactory _viewFactory;
    @Inject MemoryManager _memoryManager;

    /**
     * One tile of the article: its download state, its views once drawn and its place.
     */
    private static class TileSlot {
        /**
         * Holds the tile's download, installation and load state that setTileState and loadTile go
         * by.
         */
        final FixedLayoutTileHelper helper;
        /**
         * Null until loadTile draws the tile, and again after releaseTile.
         */
        IContent content = null;
        final List<IOverlayView> overlays = new ArrayList<>();
        /**
         * Starts as EXIT_FAR, meaning never loaded; onLifecycleUpdateStarting passes over such
         * tiles.
         */
        IContentLifecycle.LifecycleState state = IContentLifecycle.LifecycleState.EXIT_FAR;
        /** in article pixels */
        int top;
        int height;

        TileSlot(FixedLayoutTileHelper helper) {
            this.helper = helper;
        }
    }

    /**
     * Overlay state that outlives the overlay views, for the life of this controller.
     */
    private static class OverlayDataStore implements IOverlayDataStore {
        private final Map<String, Object> _values = new HashMap<>();

        /**
         * Synchronized so calls from different threads don't interleave on the HashMap.
         */
        @Override
        public synchronized Object get(String overlayId) {
            return _values.get(overlayId);
        }

        @Override
        public synchronized void put(String overlayId, Object value) {
            _values.put(overlayId, value);
        }
    }

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final SignalFactory _signalFactory;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final ScrollView2D _scrollView;
    private final List<TileSlot> _tiles = new ArrayList<>();
    /**
     * One store for all tiles, so an overlay drawn again after a release finds its earlier value
     * by id.
     */
    private final IOverlayDataStore _dataStore = new OverlayDataStore();
    /**
     * Kept in a field so unloadController removes the same instance it added.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;

    private int _distanceFromFocusArticle;
    /** the unscaled article size */
    private int _articleWidth = 0;
    /**
     * Sum of the tile heights; _articleWidth is the widest tile.
     */
    private int _articleHeight = 0;
    /** view pixels per article pixel */
    private float _scale = 1.0f;
    private Dimension _maxDimension = null;
    /**
     * Moved by scrolling and by restorePosition; tileAt and locationOf count from it.
     */
    private int _focusTileIndex = 0;
    /** tile indexes of the current window, from the last updateWindowSize */
    private final int[] _windowRange = new int[] {-1, -1};
    /**
     * The kept position is applied only on the first layout, not on later resizes.
     */
    private boolean _positionRestored = false;

    /** The first tile content in view that has something to show makes the article ready. */
    private final Signal.Handler<IContent> _tileReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            // Never sets readiness back to false, so the article stays ready once one tile shows
            // something.
            if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                setReadyToDisplay(true);
            }
        }
    };

    public FixedLayoutArticleContentViewController(CollectionContext context, CollectionElement collectionElement,
                                                   int distanceFromFocusElement, boolean entityInitiallyVisibleToUser,
                                                   SignalFactory signalFactory, CollectionEvents collectionEvents,
                                                   ArticleEvents articleEvents) {
        super(context, signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _signalFactory = signalFactory;
        // The collection element's content is taken to be an Article.
        _article = (Article) collectionElement.getContentElement();
        _distanceFromFocusArticle = distanceFromFocusElement;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Only vertical scrolling; the article fills the width.
        _scrollView.setHorizontalNavigationEnabled(false);
        _scrollView.addScrollListener(this);

        // Tiles stack at the article's size, or their own declared size when it has none.
        Dimension articleSize = _article.getDimensions();
        int top = 0;
        // Example: with no article size, tiles of 1024x1500 and 1024x800 get tops 0 and 1500,
        // article height 2300, width 1024.
        for (Tile tile : _article.getTiles()) {
            TileSlot slot = new TileSlot(new FixedLayoutTileHelper(collectionElement, _article, tile,
                    context.getCollectionDownloadManager(), _memoryManager));
            Dimension tileSize = tileSize(tile, articleSize);
            slot.top = top;
            slot.height = tileSize.height;
            top += tileSize.height;
            _articleWidth = Math.max(_articleWidth, tileSize.width);
            _tiles.add(slot);
        }
        _articleHeight = top;

        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        // When the fragment resumes while this article is focused, the open and view are tracked
        // again.
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

        // An article without tiles has nothing to wait for.
        if (_tiles.isEmpty()) {
            setReadyToDisplay(true);
        }
        // Created while already focused counts as getting the focus.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    /*
     * AbstractArticleContentViewController
     */

    @Override
    View getView() {
        return _scrollView;
    }

    /**
     * Fits the article's width to the given width and lays the tiles out at that scale.
     */
    @Override
    void setMaxDimensions(Dimension maxDimension) {
        // A null or unchanged dimension keeps the current layout.
        if (maxDimension == null || maxDimension.equals(_maxDimension)) {
            return;
        }
        _maxDimension = maxDimension;
        // A zero article width, as with no tiles, keeps scale 1 and avoids dividing by zero.
        _scale = _articleWidth > 0 ? (float) maxDimension.width / _articleWidth : 1.0f;

        // Example: height 2300 at scale 0.75 gives scrollable content 1725 high.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, maxDimension.width, 1,
                Math.round(_articleHeight * _scale), 1.0f);
        for (TileSlot slot : _tiles) {
            layoutTile(slot);
        }
        // Run here because the scale and tile tops it needs are known only now.
        restorePosition();
    }

    @Override
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isVisible) {
        // Compared with the old distance, so the field is updated only at the end.
        if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
            // leaving the article
            _collectionElement.backgroundPersist();
            setFocus(false);
        } else if (_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0) {
            onFocus();
        }
        _distanceFromFocusArticle = distanceFromFocusArticle;
    }

    /**
     * Visibility is not used here; tiles follow only their lifecycle states.
     */
    @Override
    void setImmediateVisibility(boolean isVisible) {
    }

    @Override
    public void setContentScaleToDefault() {
        // Resets only a zoomed article, to the full given area.
        if (_maxDimension != null && _scrollView.getScalingFactor() != 1.0f) {
            _scrollView.setScalingFactor(1.0f, 1.0f, new Rect(0, 0, _maxDimension.width, _maxDimension.height), false);
        }
    }

    @Override
    void unloadController() {
        // Stores the element, with the position savePosition last set on it, before the tiles go.
        _collectionElement.backgroundPersist();
        // Every tile is cancelled and released, whatever its state.
        for (TileSlot slot : _tiles) {
            setTileState(slot, IContentLifecycle.LifecycleState.EXIT_FAR);
        }
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _scrollView.removeScrollListener(this);
    }

    /**
     * The article takes one vertical slice: the focused tile in view and the tiles above and
     * below it in the up and down windows, as far as the article has tiles.
     */
    @Override
    void updateWindowSize(WindowSize windowSize) {
        windowSize.consumeVerticalSlice();
        if (_tiles.isEmpty()) {
            _windowRange[0] = -1;
            _windowRange[1] = -1;
            return;
        }
        // Writes into _windowRange the tile indexes covered around _focusTileIndex, bounded by 0
        // and the last tile; onLifecycleUpdateStarting reads them.
        windowSize.unconsumeAroundVerticalSlice(_windowRange, _focusTileIndex, 0, _tiles.size() - 1);
    }

    /**
     * Tiles that fell out of the window are released before the pass sets the others.
     */
    @Override
    void onLifecycleUpdateStarting() {
        // Example: with range {2, 4}, a drawn tile 0 is set OUTSIDE, while tile 0 at EXIT_FAR is
        // left alone.
        for (int i = 0; i < _tiles.size(); i++) {
            if (i < _windowRange[0] || i > _windowRange[1]) {
                TileSlot slot = _tiles.get(i);
                if (slot.state != IContentLifecycle.LifecycleState.EXIT_FAR) {
                    setTileState(slot, IContentLifecycle.LifecycleState.OUTSIDE);
                }
            }
        }
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        // EXIT_FAR for the article releases every tile, whatever the location.
        if (lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            for (TileSlot slot : _tiles) {
                setTileState(slot, lifecycleState);
            }
            return;
        }
        // The location is counted from the focus tile; one past either end gives no tile and is
        // ignored.
        TileSlot slot = tileAt(windowLocation);
        if (slot != null) {
            setTileState(slot, lifecycleState);
        }
    }

    /**
     * Reserves the memory of the tile at the location, drawn or not yet drawn.
     */
    @Override
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        TileSlot slot = tileAt(windowLocation);
        if (slot == null) {
            // A location with no tile has nothing to reserve and does not fail the memory pass.
            return true;
        }
        IContentLifecycle.LifecycleState state = windowLocation.getLifecycleState();
        int bytes;
        if (slot.content != null) {
            // A drawn tile sums the estimates of its content and its overlays for the state.
            bytes = slot.content.getMemoryEstimate(state);
            for (IOverlayView overlay : slot.overlays) {
                bytes += overlay.getMemoryEstimate(state);
            }
        } else {
            // 4 bytes per pixel of the tile at its shown size
            bytes = state == IContentLifecycle.LifecycleState.OUTSIDE ? 0
                    : Math.round(_articleWidth * _scale) * Math.round(slot.height * _scale) * 4;
        }
        return _memoryManager.reserveMemory(bytes);
    }

    /*
     * ScrollView2D.ScrollListener
     */

    @Override
    public void onScrollChanged(View v, int x, int y, int oldx, int oldy) {
        // Recomputed on every scroll event; only a change of tile saves the position and starts a
        // new pass.
        int focus = focusTileForScrollY(y);
        if (focus != _focusTileIndex) {
            _focusTileIndex = focus;
            // the download manager follows the focused tile
            savePosition();
            // The windows move with the focus tile, so a new lifecycle pass is needed.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
        savePosition();
        // The position is saved on every scroll end, but only vertical scrolls are tracked.
        if (yDirection == ScrollView2D.Direction.UP || yDirection == ScrollView2D.Direction.DOWN) {
            _articleEvents.trackScroll(_collectionElement);
        }
    }

    /*
     * private
     */

    private void onFocus() {
        CollectionElement parent = _context.getCollectionElement();
        // Without a parent element only the article view is tracked.
        if (parent != null) {
            _collectionEvents.trackOpen(parent);
        }
        _articleEvents.trackView(_collectionElement);
        setFocus(true);
    }

    private void setFocus(boolean focused) {
        // Only drawn tiles are told; a tile drawn later gets onFocus in loadTile.
        for (TileSlot slot : _tiles) {
            if (slot.content != null) {
                if (focused) {
                    slot.content.getLifecycleDelegate().onFocus();
                } else {
                    slot.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }
    }

    /**
     * IN_VIEW is the focused tile; up and down locations are counted from it. A side location
     * (the article is beside the one in view) stands for the focused tile.
     */
    private TileSlot tileAt(WindowLocation location) {
        // Example: with tile 3 in focus, a location whose getDistanceFromInView is -1 picks tile
        // 2; IN_VIEW and the side locations pick tile 3.
        int index = _focusTileIndex;
        switch (location) {
            case NEAR_UP:
            case NEAR_DOWN:
            case FAR_UP:
            case FAR_DOWN:
                index += location.getDistanceFromInView();
                break;
            default:
                break;
        }
        return index >= 0 && index < _tiles.size() ? _tiles.get(index) : null;
    }

    private int focusTileForScrollY(int scrollY) {
        // View pixels per article pixel, including the reader's zoom.
        float scale = _scale * _scrollView.getScalingFactor();
        if (_tiles.isEmpty() || scale <= 0) {
            return 0;
        }
        int viewportHeight = _maxDimension != null ? _maxDimension.height : 0;
        // The viewport centre in article pixels. Example: scale 0.75, scrollY 1000, viewport 1024
        // give (1000 + 512) / 0.75 = 2016, inside the tile spanning 1500 to 2300, so tile 1.
        float center = (scrollY + viewportHeight / 2f) / scale;
        for (int i = 0; i < _tiles.size(); i++) {
            TileSlot slot = _tiles.get(i);
            if (center < slot.top + slot.height) {
                return i;
            }
        }
        // A centre below the last tile still focuses the last one.
        return _tiles.size() - 1;
    }

    /**
     * Keeps the reading position on the element: the focused tile and the offset into it, in
     * article pixels.
     */
    private void savePosition() {
        float scale = _scale * _scrollView.getScalingFactor();
        if (_tiles.isEmpty() || scale <= 0) {
            return;
        }
        // Example: scrollY 1200 at scale 0.75 is 1600 article pixels; minus tile 1's top of 1500
        // gives offset 100.
        int offset = Math.round(_scrollView.getScrollY() / scale) - _tiles.get(_focusTileIndex).top;
        _collectionElement.setScrollPosition(new ArticleScrollPosition(_focusTileIndex, offset, _scale),
                new NavigationController.ScrollDescriptor(this, false), false);
    }

    /**
     * Scrolls to the position kept on the element, once the layout is known.
     */
    private void restorePosition() {
        if (_positionRestored || _maxDimension == null || _tiles.isEmpty()) {
            return;
        }
        _positionRestored = true;
        ScrollPosition position = _collectionElement.getScrollPosition();
        if (position instanceof ArticleScrollPosition) {
            ArticleScrollPosition articlePosition = (ArticleScrollPosition) position;
            // -1 means the last tile; other indexes are clamped, so 7 with 5 tiles gives 4.
            int tile = articlePosition.getFocusIndex() == -1 ? _tiles.size() - 1
                    : Math.max(0, Math.min(articlePosition.getFocusIndex(), _tiles.size() - 1));
            // Converted with _scale alone; the reader's zoom is not applied.
            int scrollY = Math.round((_tiles.get(tile).top + articlePosition.getPixelOffset()) * _scale);
            _scrollView.scrollToScaledPosition(0, scrollY, false, false);
            // Taken from the actual scroll, which the view may have clamped, not from the index
            // kept on the element.
            _focusTileIndex = focusTileForScrollY(_scrollView.getScrollY());
        }
    }

    /**
     * Moves the tile (and requests its download, draws it or releases it) to the state.
     */
    private void setTileState(TileSlot slot, IContentLifecycle.LifecycleState state) {
        // Stored before anything else, even for a tile not yet installed, so
        // onLifecycleUpdateStarting sees it.
        slot.state = state;
        switch (state) {
            case EXIT_FAR:
                slot.helper.cancelTileDownload();
                releaseTile(slot);
                return;
            case OUTSIDE:
                // OUTSIDE keeps the views but cancels the download and tells the views.
                slot.helper.cancelTileDownload();
                if (slot.content != null) {
                    slot.content.getLifecycleDelegate().onOutside();
                    for (IOverlayView overlay : slot.overlays) {
                        overlay.getLifecycleDelegate().onOutside();
                    }
                }
                return;
            default:
                break;
        }

        // The tile's files come first; its installation starts the next lifecycle pass.
        if (slot.helper.getInstallationState() != FixedLayoutTileHelper.TileInstallationState.INSTALLED) {
            if (slot.helper.getInstallationState() == FixedLayoutTileHelper.TileInstallationState.NONE) {
                // Only a tile with no download yet is requested; a tile already on its way just
                // waits.
                slot.helper.requestTileDownload();
            }
            // Read again after the request; any state other than INSTALLED leaves drawing to a
            // later pass.
            if (slot.helper.getInstallationState() != FixedLayoutTileHelper.TileInstallationState.INSTALLED) {
                return;
            }
        }

        // Far tiles are drawn without their overlays; near and in-view ones get them too.
        boolean withOverlays = state != IContentLifecycle.LifecycleState.FAR;
        loadTile(slot, withOverlays);

        // The focused tile gets sub-priority 0, all others 1.
        int subPriority = slot == tileAt(WindowLocation.IN_VIEW) ? 0 : 1;
        WindowLocation location = locationOf(slot);
        applyState(slot.content, state, subPriority, location);
        for (IOverlayView overlay : slot.overlays) {
            applyState(overlay, state, subPriority, location);
        }
    }

    private WindowLocation locationOf(TileSlot slot) {
        // Example: with tile 2 in focus, tile 4 gives distance 2, so FAR_DOWN.
        int distance = _tiles.indexOf(slot) - _focusTileIndex;
        switch (distance) {
            case 0:
                return WindowLocation.IN_VIEW;
            case 1:
                return WindowLocation.NEAR_DOWN;
            case -1:
                return WindowLocation.NEAR_UP;
            default:
                return distance > 0 ? WindowLocation.FAR_DOWN : WindowLocation.FAR_UP;
        }
    }

    private static void applyState(IContent content, IContentLifecycle.LifecycleState state, int subPriority,
                                   WindowLocation location) {
        // Null when loadTile found nothing to draw.
        if (content == null) {
            return;
        }
        IContentLifecycle lifecycle = content.getLifecycleDelegate();
        switch (state) {
            case IN_VIEW:
                lifecycle.onInView();
                break;
            case NEAR:
                lifecycle.onNear(subPriority, location);
                break;
            case FAR:
                lifecycle.onFar(subPriority, location);
                break;
            // OUTSIDE and EXIT_FAR are handled in setTileState, not here.
            default:
                break;
        }
    }

    /**
     * Creates the tile's views once: its content, then (when asked) its overlays over it.
     */
    private void loadTile(TileSlot slot, boolean withOverlays) {
        Tile tile = slot.helper.tile;
        // Content is made once and kept until releaseTile.
        if (slot.content == null) {
            IContent content = _contentFactory.contentForTile(_article, tile, _context.getActivity());
            // Falls back to the browse thumbnail only when the factory gives no content.
            if (content == null && tile.getTileData() != null && tile.getTileData().browseThumbnail != null) {
                // A tile whose content cannot be drawn shows its browse thumbnail.
                content = new AssetView(_context.getActivity(), tile.getTileData().browseThumbnail,
                        _rendererFactory.rendererForAsset(_article, tile.getTileData().browseThumbnail),
                        LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
            }
            if (content == null) {
                DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Tile %d of article %s has nothing to draw", tile.getIndex(), _article.getId());
                // The tile stays undrawn; the next pass that reaches it tries again.
                return;
            }
            slot.content = content;
            // Index 0 puts the tile under overlays, which are added at the end.
            _scrollView.addView(content.getView(), 0);
            layoutTile(slot);
            content.getLifecycleDelegate().addReadyToDisplayHandler(_tileReadyHandler);
            // Dispatched directly too, in case the content is already ready.
            _tileReadyHandler.onDispatch(content);
            // Tiles drawn while the article has focus get onFocus here, since setFocus only
            // reaches tiles already drawn.
            if (_distanceFromFocusArticle == 0) {
                content.getLifecycleDelegate().onFocus();
            }
            slot.helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_ONLY);
        }

        // Overlays are made once per load; a tile without tile data is still marked, so this is
        // not tried again.
        if (withOverlays && slot.helper.getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
            TileData tileData = tile.getTileData();
            if (tileData != null) {
                for (Overlay overlay : tileData.overlays) {
                    IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article, overlay, _dataStore);
                    // Overlays the factory gives no view for are skipped.
                    if (overlayView != null) {
                        slot.overlays.add(overlayView);
                        _scrollView.addView(overlayView.getView());
                    }
                }
                layoutTile(slot);
            }
            slot.helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
        }
    }

    private void releaseTile(TileSlot slot) {
        for (IOverlayView overlay : slot.overlays) {
            overlay.getLifecycleDelegate().onExitFar();
            _scrollView.removeView(overlay.getView());
        }
        slot.overlays.clear();
        if (slot.content != null) {
            slot.content.getLifecycleDelegate().removeReadyToDisplayHandler(_tileReadyHandler);
            slot.content.getLifecycleDelegate().onExitFar();
            _scrollView.removeView(slot.content.getView());
            slot.content = null;
        }
        // NONE lets the next loadTile make the content and overlays again.
        slot.helper.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
    }

    /**
     * Places the tile's views at the current scale: the tile across the full width at its top,
     * each overlay at its bounds within the tile.
     */
    private void layoutTile(TileSlot slot) {
        if (slot.content != null) {
            // Example: at scale 0.75, a tile 1024 wide, 1500 high with top 1500 is 768 by 1125
            // with top margin 1125.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Math.round(_articleWidth * _scale), Math.round(slot.height * _scale));
            params.topMargin = Math.round(slot.top * _scale);
            slot.content.getView().setLayoutParams(params);
        }
        for (IOverlayView overlay : slot.overlays) {
            Rect bounds = overlay.getData().bounds;
            if (bounds == null) {
                // An overlay without bounds covers its whole tile.
                bounds = new Rect(0, 0, _articleWidth, slot.height);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    Math.round(bounds.width() * _scale), Math.round(bounds.height() * _scale));
            params.leftMargin = Math.round(bounds.left * _scale);
            // Example: bounds top 100 in a tile at 1500, at scale 0.75, give top margin 1200.
            params.topMargin = Math.round((slot.top + bounds.top) * _scale);
            overlay.getView().setLayoutParams(params);
            overlay.setArticleScale(_scale);
        }
    }

    /**
     * The tile's size in article pixels: the article's size, else what its content declares.
     */
    private static Dimension tileSize(Tile tile, Dimension articleSize) {
        // A non-null article size is used for every tile, whatever the tiles declare.
        if (articleSize != null && !articleSize.isNull()) {
            return articleSize;
        }
        TileData data = tile.getTileData();
        if (data != null && data.content != null && data.content.size != null && !data.content.size.isNull()) {
            return data.content.size;
        }
        // A zero size adds no height and no width to the article.
        return new Dimension(0, 0);
    }
}
