/*
 * Drives one collection's browse screen: it builds the container view, wires a layout manager and
 * card adapter into it, and keeps the shown collection current. The constructor subscribes to
 * fragment resume and pause signals, then swapCollection installs the collection and queues
 * updateCollection on a background executor. updateCollection refreshes a shell collection, swaps
 * in a replaced one, or posts the card-matrix runnable to the main thread, where cardMatrixReady
 * builds the adapter and background. Focus is derived from the distance to the focused element and
 * triggers analytics and update checks. The first layout pass starts tracking thumbnails until
 * onFinishedDownloading fires, and unloadController removes the handlers that construction and
 * swapping added.
 */
package com.adobe.ayv.collectionview.controller;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.BannerEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.browseview.BrowseViewLayoutManager;
import com.adobe.ayv.browseview.CardAdapter;
import com.adobe.ayv.browseview.view.BrowseView;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.browseview.view.UpdatePill;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.view.EntityView;
import com.adobe.ayv.collectionview.view.SplashScreenView;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.CardMatrix;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.enums.Orientation;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.exceptions.OperationException;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads state it does not declare (_context, _threadUtils, _deviceUtils, _preventNewDownloads,
 * _maxDimension, _backgroundExecutor) from AbstractEntityViewController and overrides that class's
 * hooks.
 */
public class BrowseViewController extends AbstractEntityViewController {
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BackgroundExecutor _executor;
    /**
     * updateCollection reads this element's content again on each pass, and swapCollection
     * compares it with _collection to detect that the element now holds a different collection
     * instance.
     */
    private final CollectionElement _collectionElement;

    // state
    private Collection _collection;

    /**
     * A value of 0 means this controller has focus. The old value is compared with the new
     * distance before it is overwritten, which is how gaining or losing focus is detected.
     */
    private int _distanceFromFocusElement;

    /**
     * The last matrix handed to an adapter. cardMatrixReady ignores a matrix that is this same
     * instance, so posting the ready runnable more than once does not rebuild the adapter.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Null until the first layout pass, or until an empty matrix arrives. After that it holds the
     * card views whose thumbnails are still pending, and an empty list means the initial downloads
     * are finished.
     */
    private List<CardView> _pendingCardViewThumbnails = null;
    /**
     * Set when a matrix becomes ready while downloads are prevented. setPreventNewDownloads
     * replays the ready runnable once prevention is lifted.
     */
    private volatile boolean _needsToSetMatrix = false;

    // margins from adjusting to device status and nav bars
    private int _topMargin = 0;
    /**
     * These three hold the insets last added to the browse view's layout params, so
     * setMaxDimensions can apply only the change instead of the full value.
     */
    private int _bottomMargin = 0;
    private int _rightMargin = 0;

    /**
     * Starts true so the first queued update runs. The runnable consumes the flag, and
     * updateCollection sets it again when a refresh does not complete or no collection is present,
     * so a later trigger retries.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {

        @Override
        public void run() {
            // prevent race conditions
            synchronized (this) {
                // getAndSet(false) claims the pending request, so a second queued run finds false
                // and does nothing. The lock is the runnable itself, which keeps two runs of it
                // from overlapping.
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection();
                }
            }
        }
    };

    /**
     * Runs on the main thread. While downloads are prevented it only records that a matrix is
     * waiting, and it installs nothing.
     */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {

        @Override
        public void run() {
            if (_preventNewDownloads) {
                _needsToSetMatrix = true;
            } else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };
    /**
     * Set after a shell refresh completes, so the following non-swapping pass of updateCollection
     * skips an extra checkForUpdate.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);

    /**
     * Allows only one checkForUpdate wait at a time. A check requested while one is running is
     * dropped instead of being queued.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);

    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // prevent race conditions
            synchronized (this) {
                // The flag is claimed here and released either in the background task's finally
                // block or right away when there is no non-shell collection to check, so the next
                // focus can check again.
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // waitForCompletion blocks, which is why this runs on
                                    // _executor and not on the thread that ran the outer runnable.
                                    _collection.checkForUpdate().waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    } else {
                        _updateRunning.set(false);
                    }
                }
            }
        }
    };

    /**
     * Reacts only to isNewerVersionAvailable turning true on a non-shell collection. It posts
     * showUpdatePill to the UI thread before any view is touched.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            for (PropertyChange<Collection> change : changes) {
                if ("isNewerVersionAvailable".equals(change.getPropertyName())) {
                    if (!_collection.isShell() && (Boolean) change.getNewValue()) {
                        _threadUtils.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showUpdatePill();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Analytics for opening and viewing the collection run on the executor, so onFocus does not
     * wait for them on the calling thread.
     */
    private final Runnable _onFocusRunnable = new Runnable() {
        @Override
        public void run() {
            _collectionEvents.trackOpen(_collectionElement);
            _collectionEvents.trackView(_collectionElement);
        }
    };
    private final EntityView _containerView;
    private final BrowseView _browseView;

    private final ImageView _backgroundImage;
    private final BrowseViewLayoutManager _layoutManager;
    /**
     * Kept in fields so that unloadController can remove the same handler instances it added.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;
    private final Signal.Handler<Void> _fragmentPausedHandler;

    /**
     * Constructor
     *
     * @param context                  the collection context
     * @param collectionElement        the collection element with the corresponding collection or collection shell
     * @param distanceFromFocusElement the collection element's distance from the focused element. 0 if it should take focus.
     * @param visibleToUser            whether the collection is visible to a user at the time this constructor is called.
     * @param preventNewDownloads      whether or not to prevent any new downloads for this collection.
     */
    public BrowseViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusElement,
                                boolean visibleToUser, boolean preventNewDownloads, ThreadUtils threadUtils,
                                BackgroundExecutor executor, SettingsService settingsService, DeviceUtils deviceUtils,
                                ViewFactory viewFactory, NetworkUtils networkUtils, CollectionEvents collectionEvents,
                                ArticleEvents articleEvents, BannerEvents bannerEvents, SignalFactory signalFactory) {
        super(context, collectionElement, null, distanceFromFocusElement, preventNewDownloads, viewFactory, executor,
                threadUtils, deviceUtils, signalFactory);
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _executor = executor;

        _collectionElement = collectionElement;
        _distanceFromFocusElement = distanceFromFocusElement;

        // The container is inflated first, and the browse view and background image are looked up
        // inside it by id, so both depend on the layout that createBrowseView produces.
        _containerView = viewFactory.createBrowseView(context.getActivity());

        _browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);
        _backgroundImage = (ImageView) _containerView.findViewById(R.id.background_image);

        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor, _networkUtils, _collectionEvents,
                _articleEvents, _bannerEvents, this);
        _browseView.setLayoutManager(_layoutManager);

        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // Only the focused controller (distance 0) reacts when the fragment resumes or
                // pauses. Neighbouring controllers ignore both signals.
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        _fragmentPausedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        // Only top-level elements watch the publication and drawer collection, and
        // unloadController removes these handlers under the same condition.
        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollection().getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        ContentElement element = _collectionElement.getContentElement();

        // The element's content must be a Collection, or this cast throws ClassCastException.
        swapCollection((Collection) element);

        // The initial focus path does not run an update check, unlike the resume and
        // lateral-navigation paths.
        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Returns false for the same instance, and updateCollection uses that to tell whether the
     * element's content was replaced. Otherwise it moves the change handler from the old
     * collection to the new one, shows the splash and content on the UI thread, hides the splash
     * once the view is ready, and queues an update pass.
     */
    private boolean swapCollection(Collection newCollection) {
        if (newCollection == _collection)
            return false;

        // update collection
        if (_collection != null) {
            _collection.getChangedSignal().remove(_collectionCanUpdateChangeHandler);
        }
        _collection = newCollection;
        // This reads _collection when it runs, not newCollection, so if another swap happens
        // first, the later collection is the one shown.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!_collection.isDistilled()) {
                    showSplashScreen(false);
                }
                setContentElement(_collection);
            }
        });
        _collection.getChangedSignal().add(_collectionCanUpdateChangeHandler);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the executor thread until the browse view reports it is ready. If the
                    // wait is interrupted, the error is logged and the splash is still hidden
                    // below.
                    _browseView.getReadyLatch().await();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                }

                DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));

                // The pill decision is computed here on the background thread, and the UI runnable
                // only uses the captured result.
                final boolean needsUpdatePill = needsUpdatePill();

                _context.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        if (needsUpdatePill) {
                            showUpdatePill();
                        } else {
                            hideUpdatePill();
                        }
                    }
                });
            }
        });

        // Set before queuing so that the runnable's getAndSet finds true and actually runs
        // updateCollection.
        _needsCollectionUpdate.set(true);

        _backgroundExecutor.execute(_updateCollectionRunnable);

        return true;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Adds the collection's own canUpdate to whatever the superclass reports.
        return super.needsUpdatePill() || _collection.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // After the superclass handles the tap, the pending flag is re-armed so the queued
        // runnable is sure to run updateCollection.
        super.onUpdatePillTapped(pill);
        _needsCollectionUpdate.set(true);
        _executor.execute(_updateCollectionRunnable);
    }

    /*
     * AbstractEntityViewController
     */

    @Override
    public EntityView getView() {
        return _containerView;
    }

    /**
     * Lifecycle state changes have no effect on a browse view.
     */
    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState newState) {
    }

    @Override
    boolean hasFinishedDownloading() {
       // A null list means no layout pass has collected cards yet, so that counts as not finished,
       // just like a non-empty list.
       return _pendingCardViewThumbnails != null && _pendingCardViewThumbnails.isEmpty();
    }

    @Override
    void setPreventNewDownloads(boolean preventNewDownloads) {
        // Captured before the superclass changes _preventNewDownloads, so the true-to-false
        // transition can be detected.
        boolean previousPreventNewDownloads = _preventNewDownloads;
        super.setPreventNewDownloads(preventNewDownloads);

        // The deferred matrix is replayed only when prevention is lifted. The runnable runs on the
        // calling thread, so when a matrix is waiting, this must be called on the main thread or
        // cardMatrixReady throws.
        if (_needsToSetMatrix && previousPreventNewDownloads && !preventNewDownloads) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    private void cardMatrixReady(CardMatrix matrix) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }

        // A null matrix or the instance already installed leaves the adapter and background
        // untouched.
        if (matrix == null || matrix == _cardMatrix) {
            return;
        }
        _cardMatrix = matrix;

        DpsLog.d(DpsLogCategory.ACTIVITY, "CardMatrix is ready. Setting up BrowseView for Collection %s@%s",
                _collection.getClass().getSimpleName(), Integer.toHexString(_collection.hashCode()));

        // setup recycler view adapter
        CardAdapter cardAdapter = new CardAdapter(matrix, _context, _collectionElement, _collection, _threadUtils);
        _browseView.setAdapter(cardAdapter);

        // An empty matrix lays out no cards, so an empty pending list is created and completion is
        // reported right away. The later layout callback then finds the list non-null and skips
        // collecting.
        if (_cardMatrix.getCount() == 0) {
            _pendingCardViewThumbnails = new ArrayList<>();
            checkIfDoneDownloadingInitialCardViews();
        }

        // set background image / color if present
        Layout layout = _collection.getLayout();
        // The background color is always applied. The image is loaded only when the layout asks
        // for it and the collection has a background href.
        _containerView.setBackgroundColor(layout.getBackgroundColor());

        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            String url;
            try {
                // The URL is sized to _maxDimension, so setMaxDimensions must have run before a
                // matrix arrives.
                url = _settingsService.createDeliveryUrl(_collection.getId(), _collection.getDynamicBackgroundHref()
                        .getHrefForSize(_maxDimension.width, _maxDimension.height));
                DpsLog.d(DpsLogCategory.DOWNSAMPLING, "background size %s x %s url: %s", _maxDimension.width,
                        _maxDimension.height, url);
                _backgroundImage.setVisibility(View.VISIBLE);

                // load url on main thread
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = _context.getActivity();
                        // Skips the load if the activity was destroyed before this runnable ran,
                        // because Glide rejects a destroyed activity.
                        if (!activity.isDestroyed()) {
                            // DiskCacheStrategy.SOURCE keeps the original downloaded image on
                            // disk, and centerCrop fills the view at any aspect ratio.
                            Glide.with(activity).load(url).centerCrop().crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_backgroundImage);
                        }
                    }
                });
            } catch (IOException e) {
                // If building the URL fails, the error is only logged and the image view is left
                // as it was.
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
            }
        }
    }

    /**
     * Blocking pass run from the update runnable. A shell collection is refreshed first, and then
     * the element's content is either swapped in or, if unchanged, the matrix runnable is posted
     * to the main thread.
     */
    private void updateCollection() {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        if (_collection != null) {
            if (_collection.isShell()) {
                final EntityRefreshOperation op = _collection.refresh();
                try {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The splash screen is given the refresh operation on the UI thread
                            // while this thread waits on it below.
                            getSplashScreenView().setOperation(op, null);
                        }
                    });
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }

                // Any state other than COMPLETED (failure, cancellation or an interrupted wait)
                // re-arms the flag and stops here, leaving the retry to the next focus change or
                // pill tap.
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    _needsCollectionUpdate.set(true);
                    return;
                }
                _justRefreshedCollection.set(true);
            }
            if (!swapCollection((Collection) _collectionElement.getContentElement())) {
                // swapCollection swaps and schedules another update. If the collection isn't swapped, we should
                // check for a new version if we didn't just refresh the shell data, then call the card matrix
                // ready runnable.
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // Starts the check without waiting for it, unlike the check runnable, which
                    // blocks on waitForCompletion.
                    _collection.checkForUpdate();
                }
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        } else {
            // try this again later when the collection has updated
            _needsCollectionUpdate.set(true);
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int entityIndex) {
        // update margins
        int topMargin = _deviceUtils.getStatusBarHeight() + _deviceUtils.getActionBarHeight(_context.getActivity());
        int bottomMargin = 0, rightMargin = 0;

        if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation() || _deviceUtils.isTablet()) {
            if (_deviceUtils.isTalkbackEnabled()) {
                bottomMargin = 0;
            } else {
                bottomMargin = _deviceUtils.getSoftNavigationBarHeight();
            }
        } else {
            if (_deviceUtils.isTalkbackEnabled()) {
                rightMargin = 0;
            } else {
                rightMargin = _deviceUtils.getSoftNavigationBarHeight();
            }
        }

        // Only the difference is added, so margins that came from the layout itself are kept. For
        // example, if the top inset goes from 0 to 80, topMargin grows by 80, and a later inset of
        // 96 adds 16 more.
        if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightMargin != _rightMargin) {
            FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams) _browseView.getLayoutParams();
            browseParams.topMargin += topMargin - _topMargin;
            browseParams.bottomMargin += bottomMargin - _bottomMargin;
            browseParams.rightMargin += rightMargin - _rightMargin;

            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightMargin = rightMargin;
        }

        // A changed size replaces the view's params. leftMargin is width times index, so entity 2
        // at width 1080 starts at 2160, which places the entities side by side.
        if (_maxDimension == null || !_maxDimension.equals(maxDimensions)) {
            _maxDimension = maxDimensions;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_maxDimension.width, _maxDimension.height);

            params.leftMargin = _maxDimension.width * entityIndex;

            View view = this.getView();
            view.setLayoutParams(params);

        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distance, visibleToUser);

        boolean needsUpdate = false;
        // Both branches require this controller's activity to be the current one and the distance
        // to have changed. Reaching 0 means focus was gained, and leaving 0 means it was lost.
        if (_context.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distance
                && distance == 0) {
            needsUpdate = true;
            onFocusFromLateralStackNavigation();
        } else if (_context.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distance
                && _distanceFromFocusElement == 0) {
            onUnfocus();
        }
        // Stored only after both comparisons, because they need the previous distance.
        _distanceFromFocusElement = distance;

        // In case the user looks at an element and it's not updated, wait until it's visible and then check
        // if we can update
        if (needsUpdate) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // Any distance change also retries an update that is still pending, such as one whose
        // refresh failed earlier.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    @Override
    public void unloadController() {
        super.unloadController();

        // Removes the same handler instances that the constructor and swapCollection added,
        // keeping the top-level condition the constructor used.
        _collection.getChangedSignal().remove(_collectionCanUpdateChangeHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollection().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }
    }

    /*
     * private
     */

    private void onFocusFromBottomActivity() {
        // Focus without an update check, used when the controller is created already focused.
        onFocus();
    }

    /**
     * Used when the fragment resumes. It runs an update check in addition to focusing.
     */
    private void onFocusFromTopActivity() {
        onFocus();

        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocusFromLateralStackNavigation() {
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * The cast requires the browse view's layout manager to still be the BrowseViewLayoutManager
     * set in the constructor.
     */
    private void onFocus() {
        _executor.execute(_onFocusRunnable);
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * Called after a layout pass. Only the first call (list still null) records which card views
     * are on screen and which thumbnails they are still waiting for.
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }

        // Only collect the initially laid out card views once
        if (_pendingCardViewThumbnails == null) {
            final int childCount = _layoutManager.getChildCount();
            _pendingCardViewThumbnails = new ArrayList<>();

            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);
                // Only CardView children are tracked, and other views do not delay completion.
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewThumbnails.add(cardView);
                    // Each card removes itself and rechecks completion once its thumbnail is done,
                    // holding the controller's lock like checkIfDoneDownloadingInitialCardViews.
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onThumbnailDone() {
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewThumbnails.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });
                    // A card whose thumbnail finished before its listener was attached is removed
                    // here, and removing a view that is already gone has no effect.
                    if (cardView.isThumbnailDone()) {
                        synchronized (BrowseViewController.this) {
                            _pendingCardViewThumbnails.remove(cardView);
                        }
                    }
                }
            }
            // Covers the case where every card was already done or no cards were laid out. For
            // example, with 3 cards of which 2 are done, one card stays pending and its callback
            // reports completion.
            checkIfDoneDownloadingInitialCardViews();
        }
    }


    /**
     * Each call that finds the list present and empty calls onFinishedDownloading. A null list
     * means tracking has not started, so nothing is reported.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if (_pendingCardViewThumbnails != null) {
            if (_pendingCardViewThumbnails.isEmpty()) {
                onFinishedDownloading();
            }
        }
    }
}
