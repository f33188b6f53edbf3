/*
 * Builds and holds the per-collection components that the collection's view controllers share. The
 * constructor keeps the activity, HUD controller, collection, drawer collection and fragment as
 * given. It asks the ViewControllerFactory for the overlay binding service, scroll position
 * manager, collection download manager and metering dwell manager, and passes the scroll position
 * manager to the last two. The collection download manager is registered with the application-wide
 * download manager on construction, and onDestroy undoes that registration. getOverlay caches
 * overlay view models per overlay so later requests reuse them.
 */
package com.adobe.ayv.collectionview;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.collectionview.controller.BackStackManager;
import com.adobe.ayv.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.ayv.collectionview.controller.HudViewController;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.collectionview.controller.ViewControllerFactory;
import com.adobe.ayv.collectionview.model.AbstractContentViewModel;
import com.adobe.ayv.collectionview.model.VideoOverlayViewModel;
import com.adobe.ayv.collectionview.paywall.MeteringDwellManager;
import com.adobe.ayv.content.overlays.binding.OverlayBindingActionService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.article.ApplicationDownloadManager;
import com.adobe.ayv.operation.article.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * This class contains all of the shared components across a given Collection's View Controllers.
 */
public class CollectionContext {
    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final Publication _publication;
    private final CollectionElement _drawerCollectionElement;
    private final Collection _drawerCollection;
    private final CollectionFragment _fragment;
    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final NavigationController _navController;
    private final MeteringDwellManager _meteringDwellManager;
    /**
     * Cache of view models keyed by overlay, filled only by getOverlay and guarded by locking on
     * this map itself; lookups rely on Overlay's equals and hashCode.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();
    private Dimension _targetDimension = null;

    public CollectionContext(CollectionActivity activity, HudViewController hudViewController,
                             CollectionElement collectionElement,
                             Collection collection,
                             Publication publication,
                             CollectionElement drawerCollectionElement,
                             Collection drawerCollection,
                             CollectionFragment fragment,
                             Executor executor,
                             ApplicationDownloadManager applicationDownloadManager,
                             ViewControllerFactory controllerFactory) {
        _activity = activity;
        _hudViewController = hudViewController;

        _collectionElement = collectionElement;
        _collection = collection;
        _publication = publication;
        _drawerCollectionElement = drawerCollectionElement;
        _drawerCollection = drawerCollection;

        _fragment = fragment;

        _bindingService = controllerFactory.createOverlayBindingActionService(fragment);
        // Created before the download and metering managers because both of them receive it.
        _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement, collection);
        _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement, _collection, _scrollPositionManager);
        _applicationDownloadManager = applicationDownloadManager;
        // This registration is undone in onDestroy; without that call this collection's download
        // manager would stay registered with the application-wide manager after the collection
        // goes away.
        _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
        _navController = new NavigationController(new BackStackManager());

        // post-construct
        _bindingService.postConstruct(this);
        _navController.postConstruct(this);

        _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, fragment, _scrollPositionManager);
    }

    public CollectionActivity getActivity() {
        return _activity;
    }

    public CollectionFragment getFragment() {
        return _fragment;
    }

    public OverlayBindingActionService getOverlayBindingActionService() {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager() {
        return _collectionDownloadManager;
    }

    public NavigationController getNavigationController() {
        return _navController;
    }

    public MeteringDwellManager getMeteringDwellManager() {
        return _meteringDwellManager;
    }

    public CollectionScrollPositionManager getScrollPositionManager() {
        return _scrollPositionManager;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    public Publication getPublication() {
        return _publication;
    }

    public CollectionElement getDrawerCollectionElement() {
        return _drawerCollectionElement;
    }

    public Collection getDrawerCollection() {
        return _drawerCollection;
    }

    public HudViewController getHudViewController() {
        return _hudViewController;
    }

    /**
     * Reads the current scroll position and returns the viewable element at its focus index, or
     * null when the index is past the end; for example, with three viewable elements, index 1
     * gives the second element and index 3 gives null.
     */
    public CollectionElement getCollectionElementInFocus() {
        CollectionScrollPosition sp = _scrollPositionManager.getScrollPosition();
        int focusIndex = sp.getFocusIndex();
        return (focusIndex < sp.getViewableElements().size()) ?
                sp.getViewableElements().get(focusIndex) : null;
    }

    public void setTargetDimension(Dimension dim) {
        _targetDimension = dim;
    }

    /**
     * Returns the cached view model for the overlay, creating one on first request. Only a
     * VideoOverlay gets a model; any other type yields null and is not cached, so every call for
     * it returns null again. The article is used only when the model is first built, so a later
     * call with a different article gets the earlier model.
     */
    public AbstractContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        // The whole check-then-create step runs under the map's lock, so two threads asking for
        // the same overlay share one model.
        synchronized (_currentOverlays) {
            AbstractContentViewModel<?> model = _currentOverlays.get(overlay);
            if (model == null) {
                boolean validOverlay = true;

                if (overlay instanceof VideoOverlay) {
                    model = new VideoOverlayViewModel((VideoOverlay) overlay, article);
                } else {
                    validOverlay = false;
                }

                if (validOverlay) {
                    _currentOverlays.put(overlay, model);
                }
            }

            return model;
        }
    }

    /**
     * Purges the collection download manager before unregistering it from the application-wide
     * manager, then releases the scroll position manager; the overlay cache is left as it is.
     */
    public void onDestroy() {
        _collectionDownloadManager.purgeAndDestroy();
        _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
        _scrollPositionManager.onDestroy();
    }

    /**
     * Compares references, not equality: true only when the drawer element passed to the
     * constructor is the very same object as the collection element.
     */
    public boolean isTopLevelElement() {
        return _drawerCollectionElement == _collectionElement;
    }
}
