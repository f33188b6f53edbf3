/*
 * Decides whether one article may be opened and, if it may, gets it downloaded and shown. The
 * constructor covers the view with the splash and starts checkAccess on the background executor.
 * That check brings the article up to date, then posts to the UI thread either the paywall or
 * startDownloadIfNeeded. When the download is done, onDownloadDone builds the content controller,
 * which gets the dimensions, focus, visibility and lifecycle states this controller has already
 * stored. The volatile fields are shared between the background check, signal callbacks on any
 * thread and the UI thread. Each runnable posted to the UI thread checks _unloaded, so nothing
 * runs after unloadController.
 */
package com.adobe.ayv.collectionview.controller;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.auth.AuthenticationProvider;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.view.ArticleView;
import com.adobe.ayv.collectionview.view.EntityView;
import com.adobe.ayv.collectionview.view.SplashScreenView;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.ArticlePreviewResponse;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.DynamicSizedImageHref;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationList;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The entity controller of one article. It covers the article with its splash screen, brings the
 * article up to date (metadata, entitlements), shows the paywall when the reader may not open it,
 * and otherwise downloads and parses it and hands it to an article content controller (HTML or
 * fixed layout) whose view goes into the ArticleView. The splash goes once the content is ready
 * to display.
 */
public class ArticleViewController extends AbstractEntityViewController {

    @Inject ViewControllerFactory _controllerFactory;
    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject MemoryManager _memoryManager;
    @Inject EntitlementService _entitlementService;

    private final Article _article;
    private final ArticleView _articleView;
    private final ArticleViewUtils _articleViewUtils;
    /**
     * Given once to the content controller when it is made; _isVisible below follows later calls
     * instead.
     */
    private final boolean _entityInitiallyVisibleToUser;

    /**
     * Read by isPreviewed to decide whether a preview is used up, and by createContentController
     * for the new controller's start position.
     */
    private int _distanceFromFocusElement;
    /** whether the last pass focused this article (the distance above also follows other calls) */
    private boolean _hasFocus = false;
    private boolean _isVisible = false;
    /**
     * Volatile because the background check and posted runnables read it; set first in
     * unloadController so late work returns early.
     */
    private volatile boolean _unloaded = false;

    /** the content shown once the article is parsed; UI thread only */
    private AbstractArticleContentViewController _contentController = null;

    /** true while the update / access check runs in the background */
    private volatile boolean _isCheckingAccess = false;
    /** null until the access check has run */
    private volatile Boolean _isAccessible = null;
    /**
     * Null when no download runs or the last one ended other than FAILED; a failed one is kept so
     * startDownloadIfNeeded will not restart it until the article gains focus.
     */
    private volatile Operation<OperationProgress> _downloadOperation = null;
    /**
     * Set at most once, by setFinishedDownloading, both when a download ends and when the paywall
     * shows.
     */
    private volatile boolean _finishedDownloading = false;

    /** the lifecycle states of the current pass, replayed on a content controller made later */
    private final List<WindowLocation> _lifecycleLocations = new ArrayList<>();
    /**
     * Parallel to _lifecycleLocations: entry i of each list forms one pair of the current pass.
     */
    private final List<IContentLifecycle.LifecycleState> _lifecycleStates = new ArrayList<>();

    /**
     * The operation may dispatch on any thread, so the work is posted to the UI thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadStateHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            // Dispatches that arrive before the operation is done are ignored.
            if (operation.isDone()) {
                // The handler detaches itself, so onDownloadDone is posted once per dispatch of a
                // done operation.
                operation.getStateChangeSignal().remove(this);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadDone(operation);
                    }
                });
            }
        }
    };

    private final Signal.Handler<Boolean> _readyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean isReady) {
            // A false value does nothing; the splash is never shown again here once hidden.
            if (isReady) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                    }
                });
            }
        }
    };

    /** A sign in or out may change what the reader may open. */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> changes) {
            recheckAccess();
        }
    };

    /** New entitlements (a completed purchase, a restore) may open a paywalled article. */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _entitlementsChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            // Acts only while the paywall shows; an accessible article or one still being checked
            // ignores the change.
            if (!_unloaded && Boolean.FALSE.equals(_isAccessible)) {
                recheckAccess();
            }
        }
    };

    /**
     * One instance serves every startAccessCheck call.
     */
    private final Runnable _checkAccessRunnable = new Runnable() {
        @Override
        public void run() {
            checkAccess();
        }
    };

    public ArticleViewController(CollectionContext context, CollectionElement collectionElement, Article article,
                                 int distanceFromFocusElement, boolean entityInitiallyVisibleToUser,
                                 boolean preventNewDownloads, ViewFactory viewFactory,
                                 BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
                                 DeviceUtils deviceUtils, SignalFactory signalFactory,
                                 ArticleViewUtils articleViewUtils) {
        super(context, collectionElement, article, distanceFromFocusElement, preventNewDownloads, viewFactory,
                backgroundExecutor, threadUtils, deviceUtils, signalFactory);
        // Must run before _purgeManager is used on the next lines.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A loaded article (and its shared resources) is not purged; unloading it stamps its
        // access time, so the purge order follows reading.
        _purgeManager.registerPurgeBlocker(article, this);

        _article = article;
        _articleViewUtils = articleViewUtils;
        _distanceFromFocusElement = distanceFromFocusElement;
        _entityInitiallyVisibleToUser = entityInitiallyVisibleToUser;
        _isVisible = entityInitiallyVisibleToUser;
        _articleView = viewFactory.createArticleView(context.getActivity());

        // The splash stays until _readyToDisplayHandler hides it, or until the paywall covers the
        // article.
        showSplashScreen(true);
        // The entitlement handler is added later, only once the paywall shows.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // The check runs for neighbours too; only isPreviewed looks at the distance from focus.
        startAccessCheck();
    }

    /*
     * AbstractEntityViewController
     */

    @Override
    public EntityView getView() {
        return _articleView;
    }

    @Override
    void setMaxDimensions(Dimension maxDimension, int entityIndex) {
        // Before a content controller exists, createContentController later applies _maxDimension
        // to it.
        super.setMaxDimensions(maxDimension, entityIndex);
        if (_contentController != null) {
            _contentController.setMaxDimensions(maxDimension);
            // The content controller may set new layout params when resized, so they are turned
            // into frame params again.
            fitContentLayoutParams();
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean isVisible) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, isVisible);
        // True only on the step from a non-zero distance to zero: 1 then 0 gives true, 0 then 0
        // gives false.
        boolean gainsFocus = distanceFromFocusElement == 0 && !_hasFocus;
        _hasFocus = distanceFromFocusElement == 0;
        _distanceFromFocusElement = distanceFromFocusElement;
        _isVisible = isVisible;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusElement, isVisible);
        }
        // A paywalled article is checked again when the reader comes back to it, for example
        // after a purchase; a failed download is tried again then.
        if (gainsFocus && Boolean.FALSE.equals(_isAccessible)) {
            recheckAccess();
        }
        // Read once into a local because the volatile field can change between the two uses.
        Operation<OperationProgress> download = _downloadOperation;
        if (gainsFocus && download != null && download.getState() == OperationState.FAILED) {
            // Cleared so that the null check in startDownloadIfNeeded lets a new download start.
            _downloadOperation = null;
            startDownloadIfNeeded();
        }
    }

    @Override
    void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    @Override
    void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
        // Remembered for a content controller made later; a made one learns it through the
        // lifecycle pass.
        if (_contentController == null) {
            _distanceFromFocusElement = distanceFromCurrentEntity;
        }
    }

    @Override
    void setImmediateVisibility(boolean isVisible) {
        super.setImmediateVisibility(isVisible);
        _isVisible = isVisible;
        if (_contentController != null) {
            _contentController.setImmediateVisibility(isVisible);
        }
    }

    @Override
    public void unloadController() {
        super.unloadController();
        // Set before anything else so runnables already posted by checkAccess return without
        // showing the paywall or downloading.
        _unloaded = true;
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getChangedSignal().remove(_entitlementsChangedHandler);

        Operation<OperationProgress> download = _downloadOperation;
        // Only an unfinished download is cancelled; removing the handler first keeps
        // onDownloadDone from being posted for it.
        if (download != null && !download.isDone()) {
            download.getStateChangeSignal().remove(_downloadStateHandler);
            _context.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
        }
        _downloadOperation = null;

        if (_contentController != null) {
            _contentController.removeReadyToDisplayHandler(_readyToDisplayHandler);
            _contentController.unloadController();
            // The view is taken out of the ArticleView before the reference is dropped.
            _articleView.removeView(_contentController.getView());
            _contentController = null;
        }
        // Pairs with the registration in the constructor, so the article can be purged again.
        _purgeManager.unregisterPurgeBlocker(_article, this);
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        // With content, the content controller claims its own window share; without it, the base
        // class handles the article.
        if (_contentController != null) {
            _contentController.updateWindowSize(windowSize);
        } else {
            super.updateWindowSize(windowSize);
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        // Emptied at the start of each pass so a controller made later replays only the newest
        // pass.
        _lifecycleLocations.clear();
        _lifecycleStates.clear();
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // Without content nothing is estimated and true is returned, so an undownloaded article
        // never fails the memory pass.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        // Recorded even when a content controller exists, so the lists always hold the whole
        // current pass.
        _lifecycleLocations.add(windowLocation);
        _lifecycleStates.add(lifecycleState);
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, lifecycleState);
        } else if (lifecycleState != IContentLifecycle.LifecycleState.EXIT_FAR) {
            // A download cancelled while the article was far away starts again once it is back
            // in a window.
            startDownloadIfNeeded();
        }
    }

    @Override
    void setPreventNewDownloads(boolean preventNewDownloads) {
        super.setPreventNewDownloads(preventNewDownloads);
        // Lifting the hold retries the download; startDownloadIfNeeded still checks access and any
        // running download.
        if (!preventNewDownloads) {
            startDownloadIfNeeded();
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        return _finishedDownloading;
    }

    @Override
    protected String getTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _article.getDynamicThumbnailHref();
    }

    /*
     * Access and download
     */

    private void startAccessCheck() {
        // A recheck requested while a check runs only resets _isAccessible; no second task starts,
        // and the running check writes its own result.
        if (!_isCheckingAccess) {
            _isCheckingAccess = true;
            _backgroundExecutor.execute(_checkAccessRunnable);
        }
    }

    private void recheckAccess() {
        // Null makes startDownloadIfNeeded and the entitlement handler treat the article as
        // undecided until the check ends.
        _isAccessible = null;
        startAccessCheck();
    }

    /**
     * Runs in the background: brings metadata and entitlements up to date when needed, then
     * decides between paywall and download.
     */
    private void checkAccess() {
        try {
            Collection collection = _collectionElement.getCollection();
            // An update runs only when the collection is known and ArticleViewUtils asks for one.
            if (collection != null && _articleViewUtils.needsUpdateOperation(_article, collection)) {
                final OperationList update = _operationFactory.createArticleUpdateOperationList(_article, collection);
                // The splash is a view, so it is given the update's progress on the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashScreenView splash = getSplashScreenView();
                        if (splash != null) {
                            splash.setOperation(update, null);
                        }
                    }
                });
                update.start(_backgroundExecutor);
                // Blocks this background thread until the update ends, so isAccessible reads the
                // updated metadata and entitlements.
                update.waitForCompletion();
            }
        } catch (Exception e) {
            // Decided below with what is known.
            DpsLog.w(DpsLogCategory.ARTICLE_UPDATE, e, "Updating article %s failed", _article.getId());
        }

        // Computed here on the background thread because isPreviewed may call the entitlement
        // service.
        final boolean accessible = isAccessible();
        _isAccessible = accessible;
        _isCheckingAccess = false;

        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The controller may have been unloaded while this runnable waited for the UI
                // thread.
                if (_unloaded) {
                    return;
                }
                if (accessible) {
                    // Hiding matters on a recheck, when the paywall shown before must go after a
                    // purchase or sign-in.
                    hidePaywall();
                    startDownloadIfNeeded();
                } else {
                    showPaywall(_collectionElement);
                    _entitlementService.getChangedSignal().add(_entitlementsChangedHandler);
                    // Nothing is downloaded behind a paywall; the neighbours need not wait.
                    setFinishedDownloading();
                }
            }
        });
    }

    /**
     * Free and sideloaded articles are open; any other needs an entitlement to it or to its
     * collection, or, when metered, a preview.
     */
    private boolean isAccessible() {
        AccessState accessState = _article.getAccessState();
        // Checked first so that free and sideloaded articles never reach the metering calls.
        if (_article.isSideloaded() || accessState == AccessState.FREE) {
            return true;
        }
        Collection collection = _collectionElement.getCollection();
        // isPreviewed runs only for a metered article that neither it nor its collection is
        // entitled to.
        return _article.isEntitled() || (collection != null && collection.isEntitled())
                || (accessState == AccessState.METERED && isPreviewed());
    }

    /**
     * Previews enabled and this article's preview consumed; the focused article consumes one when
     * one remains (a neighbour waits until it gains focus, so passing it uses none).
     */
    private boolean isPreviewed() {
        String id = _article.getId();
        try {
            _entitlementService.refreshMeteringInfo();
            ArticlePreviewResponse preview = _entitlementService.getArticlePreview();
            if (preview.enabled && !preview.consumedPreviews.contains(id) && preview.remainingPreviews > 0
                    && _distanceFromFocusElement == 0) {
                _entitlementService.consumeArticlePreview(id);
            }
        } catch (IOException e) {
            // A failed refresh still falls through to the response the service already holds.
            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Metering of article %s failed", id);
        }
        // Fetched again instead of reusing the first response, so a consumption made above can
        // count.
        ArticlePreviewResponse preview = _entitlementService.getArticlePreview();
        return preview.enabled && preview.consumedPreviews.contains(id);
    }

    /**
     * UI thread. Starts the download and parse once access is granted, unless downloads are held
     * back or it already runs or ran.
     */
    private void startDownloadIfNeeded() {
        // Returns when unloaded, held back, access not yet granted (null or false), content
        // already made, or a download running or kept after failing.
        if (_unloaded || _preventNewDownloads || !Boolean.TRUE.equals(_isAccessible)
                || _contentController != null || _downloadOperation != null) {
            return;
        }

        Operation<OperationProgress> operation = _context.getCollectionDownloadManager().downloadAndParseArticle(_collectionElement, _article);
        // With no operation, _downloadOperation stays null, so a later call tries again.
        if (operation == null) {
            return;
        }
        _downloadOperation = operation;
        SplashScreenView splash = getSplashScreenView();
        if (splash != null) {
            splash.setOperation(operation, null);
        }
        operation.getStateChangeSignal().add(_downloadStateHandler);
        // Dispatched directly as well, in case the operation was already done before the handler
        // was added.
        _downloadStateHandler.onDispatch(operation);
    }

    /**
     * UI thread. A parsed article gets its content controller; a cancelled download is tried
     * again on the next lifecycle pass, a failed one stays until the article gains focus again.
     */
    private void onDownloadDone(Operation<OperationProgress> operation) {
        // Ignores an operation that is no longer the current one, for example after
        // unloadController cleared it.
        if (_unloaded || operation != _downloadOperation) {
            return;
        }
        // A failed operation is kept; see setDistanceFromFocusCollectionElement. Any other end
        // clears it, so the next lifecycle call can restart a cancelled download.
        if (operation.getState() != OperationState.FAILED) {
            _downloadOperation = null;
        }

        if (operation.getState() == OperationState.COMPLETED) {
            createContentController();
        } else {
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Download of article %s ended %s", _article.getId(), operation.getState());
        }
        // Called on every end, failed ones included, so controllers waiting on this article are
        // not held up.
        setFinishedDownloading();
    }

    private void createContentController() {
        if (_contentController != null) {
            return;
        }
        // Gets the distance that updateFlattenedArticlePosition and
        // setDistanceFromFocusCollectionElement kept current.
        _contentController = _controllerFactory.createArticleContentViewController(_context, _collectionElement,
                _distanceFromFocusElement, _entityInitiallyVisibleToUser);

        // Sized before its view is added, so its first layout already uses the dimensions.
        if (_maxDimension != null) {
            _contentController.setMaxDimensions(_maxDimension);
        }
        fitContentLayoutParams();
        // Under the splash and paywall, which were added first.
        _articleView.addView(_contentController.getView(), 0);

        _contentController.setDistanceFromFocusArticle(_distanceFromFocusElement, _isVisible);
        _contentController.setImmediateVisibility(_isVisible);

        _contentController.addReadyToDisplayHandler(_readyToDisplayHandler);
        // Checked after adding the handler to catch readiness reached before the handler existed.
        if (_contentController.isReadyToDisplay()) {
            _readyToDisplayHandler.onDispatch(true);
        }

        // The states of the pass that ran before the controller existed, then a new pass so
        // that its windows are sized.
        for (int i = 0; i < _lifecycleLocations.size(); i++) {
            _contentController.setContentLifecycle(_lifecycleLocations.get(i), _lifecycleStates.get(i));
        }
        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * The content controllers size their view with plain layout params; inside the ArticleView (a
     * FrameLayout) they become frame params, centred.
     */
    private void fitContentLayoutParams() {
        View contentView = _contentController.getView();
        // Example: params of 800 by 600 become FrameLayout params of 800 by 600 centred; null
        // params become match-parent both ways; params that are already frame params keep their
        // own gravity.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if (!(params instanceof FrameLayout.LayoutParams)) {
            contentView.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height, Gravity.CENTER));
        }
    }

    private void setFinishedDownloading() {
        // Once only: onFinishedDownloading is never called twice, whether the paywall or a
        // download came first.
        if (!_finishedDownloading) {
            _finishedDownloading = true;
            onFinishedDownloading();
        }
    }
}
