package com.adobe.ayv.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.collectionview.view.CollectionView;
import com.adobe.ayv.collectionview.view.OperationProgressBar;
import com.adobe.ayv.collectionview.view.SplashScreenView;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.content.ScrollView2D;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementException;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.operation.CollectionLoadElementsOperation;
import com.adobe.ayv.operation.CollectionLoadMoreElementsOperation;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.RefreshOffersOperation;
import com.adobe.ayv.operation.article.ApplicationDownloadManager;
import com.adobe.ayv.operation.article.CollectionDownloadManager;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.operation.update.CollectionUpdateCheckOperation;
import com.adobe.ayv.operation.update.PublicationUpdateCheckOperation;
import com.adobe.ayv.placeholder.peekaboo.PeekabooManager;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.DpsIterator;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CollectionViewController implements ScrollView2D.ScrollListener {
	/**
	 * Size of the window-location table; WindowLocation ordinals index
	 * _controllerAtWindowLocation, and lower ordinals are the first to receive a memory estimate
	 * in updateContentLifecycleWindows.
	 */
	private final static int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
	
	// Model
	private CollectionElement _collectionElement;
	/**
	 * Together with _collectionElement, these are the four model objects the context is built
	 * from; updateDisplayIfNecessary will not build the context while any of them is null.
	 */
	private Publication _publication;
	private CollectionElement _drawerCollectionElement;
	private Collection _drawerCollection;
	
	// Model helpers
	@Inject CollectionViewUtils _collectionViewUtils;
	
	// Services
	@Inject BackgroundExecutor _executor;
	@Inject EntityFactory _entityFactory;
	@Inject ViewFactory _viewFactory;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject MemoryManager _memoryManager;
	@Inject ThreadUtils _threadUtils;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject PeekabooManager _peekabooManager;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;
	@Inject ApplicationDownloadManager _applicationDownloadManager;
	private CollectionContext _context;
	private CollectionActivity _activity;
	private HudViewController _hudViewController;
	private CollectionFragment _fragment;
	
	// Children
	private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<AbstractEntityViewController>();
	private final CollectionView _collectionView;
	private final SplashScreenView _splashScreenView;
	/**
	 * Viewable indexes marked immediately visible by the last handleImmediateVisibilityChange,
	 * kept so the next call can clear visibility on indexes that dropped out of range.
	 */
	private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
	private final OperationProgressBar _progressBar;
	/**
	 * The refresh or load operation currently shown on the splash screen; it is changed only
	 * through setPendingOperation, so the removal handler always moves with it.
	 */
	private Operation _pendingOperation = null;
	
	// Layout
	private ScrollView2D _scrollView = null;
	/**
	 * False only for LOAD_VIA_ELEMENT_ID launches until setActivityTransitionCompleted runs; the
	 * scroll view is not created while it is false.
	 */
	private boolean _hasActivityTransitionCompleted = false;
	/**
	 * Latest size reported by the collection view, null until the first report, which also holds
	 * back scroll view creation. _priorMaxDimension is the size last applied by
	 * layoutArticleCollectionScrollView and is compared against this one to detect a resize.
	 */
	private Dimension _maxDimension  = null;
	private Dimension _priorMaxDimension  = null;
	
	// Lifecycle state
	private static boolean _hasInitialApplicationRunnableBeenRequested = false;
	/**
	 * Both flags are static, so the application-level entitlement fetch is requested at most once
	 * per process and its completion is shared by every controller instance.
	 */
	private static boolean _hasInitialApplicationRunnableCompleted = false;
	/**
	 * Set when a lifecycle window update is asked for while a memory pass is already active; the
	 * pass in progress then runs once more after it ends.
	 */
	private boolean _needsLifecycleWindowUpdate = false;
	private boolean _isActivityPaused = false;
	private boolean _isActivityDestroyed = false;
	/**
	 * Outcome of resolving the LoadAt target; a navto fragment is followed only if this is SUCCESS
	 * when the context is created.
	 */
	private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;
	
	// Content state
	private LoadAt _loadAt;
	/**
	 * Local copy of the scroll position manager's value; it is null until the context exists and
	 * is replaced on each scrollPosition change.
	 */
	private CollectionScrollPosition _scrollPosition;
	/**
	 * When false, updateContentLifecycleWindows starts each pass with every location disabled
	 * except IN_VIEW.
	 */
	private boolean _isHorizontalNavigationEnabled = true;
	
	// Window assignments
	private final WindowSize _remainingWindowSize = new WindowSize();
	/**
	 * Which controller holds each window location during one lifecycle pass; _remainingWindowSize
	 * above tracks the locations not yet handed out. Both are reset at the start of each pass.
	 */
	private final AbstractEntityViewController[] _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];
	
	// Signal handlers
	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
	{
		@Override
		public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change)
		{
			// Only scrollPosition changes are acted on; handleScrollPositionChange touches views,
			// so it is posted to the UI thread.
			if ("scrollPosition".equals(change.getPropertyName())) {
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						handleScrollPositionChange(change);
					}
				});
			}
		}
	};
	
	private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(final Operation<Void> operation)
		{
			// A done operation is dropped as the pending one, which also unregisters this handler;
			// only a COMPLETED one additionally invalidates the lifecycle windows.
			if (operation.isDone()) {
				CollectionViewController.this.setPendingOperation(null);
			}
			
			if (operation.getState() == OperationState.COMPLETED) {
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		}
	};
	
	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
	{
		@Override
		public void onDispatch(final PropertyChange<NetworkUtils> change)
		{
			// Try to resume paused downloads
			NetworkInfo oldValue = (NetworkInfo) change.getOldValue();
			NetworkInfo newValue = (NetworkInfo) change.getNewValue();
			// Invalidates only when the old value was missing or disconnected and the new value is
			// missing or connected, for example disconnected to connected.
			if ((oldValue == null || !oldValue.isConnected()) && (newValue == null || newValue.isConnected()))
				_memoryManager.onLifecycleWindowsInvalidated();
		}
	};
	
	private final Runnable _updateDisplayRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			updateDisplayIfNecessary();
		}
	};
	
	// Needs refresh state
	private final AtomicBoolean _needsPublicationUpdate = new AtomicBoolean(true);
	/**
	 * Need-flags are consumed with getAndSet(false) in updateDisplayIfNecessary or in the initial
	 * controller runnable, so each request queues its work once. Most runnables set their flag
	 * back to true on failure so that a later display update retries.
	 */
	private final AtomicBoolean _needsCollectionRefresh = new AtomicBoolean(false);
	private final AtomicBoolean _needsPublicationRefresh = new AtomicBoolean(false);
	private final AtomicBoolean _needsLoadAtRefresh = new AtomicBoolean(false);
	private final AtomicBoolean _needsInitialControllerRunnable = new AtomicBoolean(false);
	/**
	 * True while the initial controller runnable is queued or running; updateDisplayIfNecessary
	 * returns early during that time so the context is never built from a half-refreshed model.
	 */
	private volatile boolean _isInitialControllerRunnablePending = false;
	/**
	 * One guard per load-more direction keeps at most one load per direction queued; the runnables
	 * clear them in finally, even when the load failed.
	 */
	private volatile boolean _isLoadingMoreElementsPrevious = false;
	private volatile boolean _isLoadingMoreElementsNext = false;
	
	// Runnables
	private final Runnable _updatePublication = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				synchronized (CollectionViewController.this)
				{
					// Taken under the lock because updateDisplayIfNecessary reads _publication
					// under the same lock on the UI thread.
					_publication = MainApplication.getPublication();
				}
				if (!_publication.isShell())
				{
					// Blocks this executor thread until the check ends; any exception thrown here
					// sets _needsPublicationUpdate again so a later display update retries.
					final PublicationUpdateCheckOperation op = (PublicationUpdateCheckOperation) _publication.checkForUpdate();
					op.waitForCompletion(); // It's updating in the background...
				}
			}
			catch (final Exception e)
			{
				_needsPublicationUpdate.set(true);
				DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
			}
		}
	};
	
	private final Runnable _updateTopLevelCollection = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Queued only from onResume and only when a context exists, since it reads the
				// publication from _context.
				final Publication publication = _context.getPublication();
				if (!publication.isShell())
				{
					final CollectionElement drawerCollectionElement;
					synchronized (CollectionViewController.this)
					{
						drawerCollectionElement = _drawerCollectionElement;
					}
					// Checks the drawer (top-level) collection, not the collection currently
					// shown.
					final CollectionUpdateCheckOperation op = (CollectionUpdateCheckOperation) ((Collection) drawerCollectionElement.getContentElement()).checkForUpdate(true);
					op.waitForCompletion();
				}
			}
			catch (final Exception e)
			{
				DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
			}
		}
	};
	
	private final Runnable _loadMoreElementsPrevious = new Runnable()
	{
		@Override
		public void run()
		{
            try
            {
				final Collection collection = _context.getCollection();
				// Pages in the elements before the current chunk and blocks until the load ends;
				// the guard stays true meanwhile, so updateDisplayIfNecessary cannot queue a
				// second previous-load.
				final CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.PREV);
				op.waitForCompletion();
            }
            catch (final Exception e)
            {
				// Ignored; loading can be retried
            }
            finally
            {
				_isLoadingMoreElementsPrevious = false; // Set to false regardless so that if an error occurred previously you can try again
			}
		}
	};
	
	private final Runnable _loadMoreElementsNext = new Runnable()
	{
		@Override
		public void run()
		{
            try
            {
                final Collection collection = _context.getCollection();
				// Mirror of the previous-load: pages in the elements after the current chunk while
				// the next-load guard stays set.
				final CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
				op.waitForCompletion();
            }
            catch (final Exception e)
            {
				// Ignored; loading can be retried
            }
            finally
            {
				_isLoadingMoreElementsNext = false; // Set to false regardless so that if an error occurred previously you can try again
			}
		}
	};
	
	private final Runnable _initialControllerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
            try
            {
				// The steps run in a fixed order. The publication goes first because
				// refreshPublication sets _collectionElement to the top-level content, which
				// refreshCollection then reads, and the LoadAt goes last because doLoadAt loads
				// into that element. A failing step sets its own flag and the runnable flag again
				// and skips the later steps.
				if (_needsPublicationRefresh.getAndSet(false))
				{
					if (!refreshPublication())
					{
						_needsPublicationRefresh.set(true);
						_needsInitialControllerRunnable.set(true); // Retry on the next display update
						return;
					}
				}
				
				if (_needsCollectionRefresh.getAndSet(false))
				{
					if (!refreshCollection())
					{
						_needsCollectionRefresh.set(true);
						_needsInitialControllerRunnable.set(true); // Retry on the next display update
						return;
					}
				}
				
				if (_needsLoadAtRefresh.getAndSet(false))
				{
					// Only find-element and get-entity launches need a lookup; any other type is
					// marked SUCCESS at once. PENDING is set before the blocking call.
					if (_loadAt.getType() == LoadAt.Type.LOAD_VIA_FIND_ELEMENT || _loadAt.getType() == LoadAt.Type.LOAD_VIA_GET_ENTITY)
					{
						_loadAtStatus = LoadAtStatus.PENDING;
						if (!handleLoadAt(_loadAt))
						{
							_needsLoadAtRefresh.set(true);
							_needsInitialControllerRunnable.set(true);
							return;
						}
					}
					else
					{
						_loadAtStatus = LoadAtStatus.SUCCESS;
					}
				}
				
				// Cleared before the invalidation: the display update it causes on the UI thread
				// must not find the flag still set, or it returns early and nothing updates again.
				_isInitialControllerRunnablePending = false;
				_memoryManager.onLifecycleWindowsInvalidated();
            }
            catch (final Exception e)
            {
                // An unexpected exception sets only the runnable flag again; step flags already
                // consumed stay false, so those steps are not repeated on the retry.
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Unhandled failure while updating.");
                _needsInitialControllerRunnable.set(true);
            }
            finally
            {
				// Also cleared in finally so the early returns above release
				// updateDisplayIfNecessary as well.
				_isInitialControllerRunnablePending = false;
            }
		}
	};
	
	private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			// With no context or scroll view there are no controllers to place, so the signal
			// instead re-runs the display update on the UI thread, which may be the call that
			// creates them.
			if (_context == null || _scrollView == null) {
				_threadUtils.runOnUiThread(_updateDisplayRunnable);
				return;
			}
			
			// updateContentLifecycleWindows throws unless this signal is dispatched on the main
			// thread.
			updateContentLifecycleWindows(_scrollPosition);
		}
	};

	private final Runnable _initialApplicationLevelRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the executor. It fetches entitlements, then sets the static completion flag
			// that updateDisplayIfNecessary waits on, and invalidates the lifecycle windows.
			_entitlementService.getEntitlements();
			_hasInitialApplicationRunnableCompleted = true;
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};
	
	private final AtomicBoolean _needsMeteringInfoRefresh = new AtomicBoolean(true);
	private final Runnable _refreshMeteringInfoRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				// An IOException sets the flag again so the next display update retries; other
				// exceptions are not caught here.
				_entitlementService.refreshMeteringInfo();
			} catch (IOException e) {
				_needsMeteringInfoRefresh.set(true);
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Metering info refresh failed");
			}
		}
	};
	
	private final AtomicBoolean _needsOffersRefresh = new AtomicBoolean(true);
	private final Runnable _refreshOffersRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads _context, so it is queued only once the context exists: onResume checks for
			// it, and updateDisplayIfNecessary queues it after building the context.
			final Collection collection = _context.getCollection();
			final RefreshOffersOperation op = collection.refreshOffers();
			try {
				op.waitForCompletion();
			} catch (Exception e) {
				DpsLog.e(DpsLogCategory.OFFERS, e);
			}
			// Failure is judged from the operation state after the wait; a FAILED state sets the
			// flag again so a later display update retries.
			if (op.getState() == OperationState.FAILED) {
				_needsOffersRefresh.set(true);
				DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
			}
		}
	};
	
	private final AtomicBoolean _needsIntegratorsRefresh = new AtomicBoolean(false);
	private final Runnable _refreshIntegratorsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try {
				_entitlementService.refreshIntegrators();
			} catch (IOException e) {
				_needsIntegratorsRefresh.set(true);
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
			}
		}
	};
	
	private final AtomicBoolean _needsRestorePurchases = new AtomicBoolean(false);
	private final Runnable _restorePurchasesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Only an IOException schedules a retry; an EntitlementException is logged and the
			// restore is not attempted again.
			try {
				_entitlementService.restorePurchases();
			} catch (IOException e) {
				_needsRestorePurchases.set(true);
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
			} catch (EntitlementException e) {
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Restore purchases failed");
			}
		}
	};

	private final Signal.Handler _focusControllerFinishedDownloadingHandler = new Signal.Handler()
	{
		@Override
		public void onDispatch(final Object data)
		{
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The signal is ignored if the finished controller's element is no longer, by
					// identity, the element at the focus index, or if all controllers have been
					// removed.
					List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
					int focusIndex = _scrollPosition.getFocusIndex();
					AbstractEntityViewController finishedController = (AbstractEntityViewController)data;
					if (viewableElements.get(focusIndex) != finishedController.getCollectionElement() ||
							_collectionElementsControllers.size() == 0) {
						DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished downloading but it is no longer " +
						                                        "the focus controller. Ignoring download done dispatch.");
						return;
					}
					
					DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished downloading. Notifying child " +
									"controllers that they can resume downloading.");

					// Alert view controllers on either side of focus view controller that they can resume downloading
					List<AbstractEntityViewController> controllers = new ArrayList<AbstractEntityViewController>();
					// Copies the sparse array's values in key order and records the finished
					// controller's position in the copy, so the iterator can start from it.
					int startIndex = 0;
					for (int i = 0; i < _collectionElementsControllers.size(); ++i) {
						AbstractEntityViewController controller = _collectionElementsControllers.valueAt(i);
						// Find the index for the iterator to start at
						if (controller == finishedController)
							startIndex = controllers.size();
						controllers.add(controller);
					}
					DpsIterator<AbstractEntityViewController> controllerIterator =
							new DpsIterator<AbstractEntityViewController>(controllers, startIndex,
									DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
					// Walks outward from the finished controller and lets each controller resume
					// new downloads; neighbours were given preventNewDownloads while the focus was
					// still downloading.
					while(controllerIterator.hasNext())
						controllerIterator.next().setPreventNewDownloads(false);
				}
			});
		}
	};

	/**
	 * Injection runs first because every later step uses injected services. loadAt must not be
	 * null, since its type is read at once.
	 */
	CollectionViewController(CollectionActivity activity, HudViewController hudViewController, CollectionFragment fragment, final LoadAt loadAt) {
		if (activity == null)
			throw new IllegalArgumentException("Activity must not be null.");
		
		// Dependency Injection
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// Set activity and fragment
		_activity = activity;
		_hudViewController = hudViewController;
		_fragment = fragment;
		
		// Prepare load parmeters
		_loadAt = loadAt;
		_hasActivityTransitionCompleted = (_loadAt.getType() != LoadAt.Type.LOAD_VIA_ELEMENT_ID); // Element ID launches wait for the activity transition
		// The utils resolve whatever the LoadAt carries; any of these four may be null, and the
		// switch below fills in the missing ones for each load type.
		_collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
		_publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
		_drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);
		_drawerCollection = _collectionViewUtils.getTopLevelCollectionFromLoadAt(_loadAt);

		// Create test UI
		_collectionView = _viewFactory.createCollectionFragmentLayout(_activity);
		_progressBar = (OperationProgressBar)_collectionView.findViewById(R.id.progress_bar);
		_splashScreenView = (SplashScreenView)_collectionView.findViewById(R.id.splash_view);
		
		// Support layout changes on testUI
		_collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener()
		{
			@Override
			public void onSizeChanged(int width, int height)
			{
				// Set the scroll view dimensions
				if ((_maxDimension == null) || (_maxDimension.width != width) || (_maxDimension.height != height)) {
					_maxDimension = new Dimension(width, height);
					_memoryManager.onLifecycleWindowsInvalidated();
				}
			}
		});
		
		// Register for signals
		_memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
		_memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		
		// Resolve the model objects based on the load type
		switch (_loadAt.getType()) {
			// Element-id launches keep the given element and fall back to the application
			// publication and its top-level content for the drawer.
			case LOAD_VIA_ELEMENT_ID:
				if (_collectionElement != null) {
					// Make sure publication and drawer TLC represent the applicatation
					if (_publication == null) {
						_publication = _entityFactory.getOrCreatePublication();
					}
					if (_drawerCollectionElement == null) {
						_drawerCollectionElement = _publication.getTopLevelContent();
						_drawerCollection = (Collection) _drawerCollectionElement.getContentElement();
					}
				}
				break;
			
			// Sideloaded content serves as its own drawer collection, so _collectionElement must
			// be non-null and hold a Collection, or the cast fails.
			case LOAD_VIA_SIDELOADING:
				_publication = MainApplication.getPublication();
				_drawerCollectionElement = _collectionElement;
				_drawerCollection = (Collection) _collectionElement.getContentElement();
				break;
			
			case LOAD_VIA_TOP_LEVEL_CONTENT:
				// Create the application and TLC if necessary
				if (_publication == null) {
					_publication = _entityFactory.getOrCreatePublication();
				}
				
				// For a shell publication the top-level content is not read here; both refresh
				// flags are set so the initial controller runnable fetches it.
				if (_publication.isShell()) {
					_needsPublicationRefresh.set(true);
					_needsCollectionRefresh.set(true);
				} else {
					if (_collectionElement == null) {
						_collectionElement = _publication.getTopLevelContent();
					}
					if (_drawerCollectionElement == null) {
						_drawerCollectionElement = _publication.getTopLevelContent();
						_drawerCollection = (Collection) _drawerCollectionElement.getContentElement();
					}
				}
				break;
			
			// Lookup launches resolve their target in the initial controller runnable through
			// handleLoadAt.
			case LOAD_VIA_FIND_ELEMENT:
			case LOAD_VIA_GET_ENTITY:
				_needsLoadAtRefresh.set(true);
				break;
		}
		
		// Check if the initial application-level Runnable needs to be run
		if (!_hasInitialApplicationRunnableCompleted) {
			_needsIntegratorsRefresh.set(true);
			_needsRestorePurchases.set(true);
		}
		
		// Schedule background updates as needed
		_needsPublicationUpdate.set(_publication != null && _collectionElement != null && _collectionElement.isTopLevelCollection());
		// This overwrites any earlier value of the flag: a null element or a shell content element
		// needs a refresh. The runnable flag is then set if any refresh step is pending.
		_needsCollectionRefresh.set(_collectionElement == null || _collectionElement.getContentElement().isShell());
		_needsInitialControllerRunnable.set(_needsCollectionRefresh.get() || _needsPublicationRefresh.get() || _needsLoadAtRefresh.get());
		// False means the display was ready synchronously, so the splash is hidden now; otherwise
		// it stays up until the scroll view is created and fades it.
		final boolean isDoingWork = updateDisplayIfNecessary();
		if (!isDoingWork) {
			_splashScreenView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Synchronized because background refreshes replace _collectionElement under the same lock.
	 */
	public synchronized CollectionElement getCollectionElement() {
		return _collectionElement;
	}
	
	/**
	 * Scroll view creation waits on this flag, and the invalidation gives a later display update
	 * the chance to create it.
	 */
	public void setActivityTransitionCompleted() {
		_hasActivityTransitionCompleted = true;
		_memoryManager.onLifecycleWindowsInvalidated();
	}
	
	private void handleScrollPositionChange(final PropertyChange<CollectionScrollPositionManager> change) {
		// Ignored until the scroll view exists, since every step below uses it.
		if (_scrollView == null) {
			return;
		}
		
		// Get the old chunk model before updating
		final CollectionScrollPosition oldValue = (CollectionScrollPosition) change.getOldValue();
		
		// Get the new content model
		_scrollPosition = (CollectionScrollPosition) change.getNewValue();
		
		// Compared by identity: a new viewable list object means the carousel contents changed.
		// The scroll extent is then resized and each controller is re-keyed by the position of its
		// element name in the new list.
		if (oldValue.getViewableElements() != _scrollPosition.getViewableElements()) {
			_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, _maxDimension.width, _scrollPosition.getViewableElements().size(), _maxDimension.height, 1.0f);
			
			// Update the scroll position on all of the controllers
			final SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
			// Controllers are moved out of a clone so that re-inserting under new keys cannot
			// overwrite entries not yet visited. For example, a controller moving from 3 to 2
			// would otherwise replace the one still waiting at 2.
			_collectionElementsControllers.clear();
			for (int i = 0; i < controllers.size(); ++i) {
				final int key = controllers.keyAt(i);
				final AbstractEntityViewController controller = controllers.valueAt(i);
				final CollectionElement element = controller.getCollectionElement();
				final String name = element.getContentElement().getName();
				final int viewableIndex = _scrollPosition.getViewablePosition(name);
				
				// -1 means the element is gone from the new list; its controller is unloaded and
				// its view removed.
				if (viewableIndex == -1) {
					DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Content element controller was not found in the new viewable list for element name %s. Removing and unloading controller.", name);
					
					controller.unloadController();
					_scrollView.removeView(controller.getView());
				} else {
					// If the controller's index changed add at the new index
					if (viewableIndex != key) {
						controller.setMaxDimensions(_maxDimension, viewableIndex);
						DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Visible elements list changed. Moving controller from index %d to new index %d for element with name %s", key, viewableIndex, name);
					}
					_collectionElementsControllers.put(viewableIndex, controller);
				}
			}
			
			// Update the article rendering priorities so when we reposition the scrollpane the correct renderers are moved out of the way
            _context.getCollectionDownloadManager().updateDownloadPriority();
			
			// When the left index shifts, the scroll offset is rebased onto the new index while
			// keeping the offset within the page. For example, width 1000, scrollX 2350 and new
			// left index 5 give 5*1000 + 350 = 5350.
			if (oldValue.getLeftIndex() != _scrollPosition.getLeftIndex()) {
				final int pageOffset = _scrollView.getScrollX() % _maxDimension.width;
				final int scrollX = (_scrollPosition.getLeftIndex() * _maxDimension.width) + pageOffset;
				_scrollView.scrollToScaledPosition(scrollX, 0, false, false);
			}
		}
		
		// Visibility is recomputed whenever either edge of the visible range moves.
		if (oldValue.getLeftIndex() != _scrollPosition.getLeftIndex() || oldValue.getRightIndex() != _scrollPosition.getRightIndex()) {
    		handleImmediateVisibilityChange(_scrollPosition);
		}
		
		// A focus change notifies media playback and invalidates the lifecycle windows. It then
		// re-runs the display update with forceUpdate false, so load-more prefetch follows the
		// scroll direction.
		if (oldValue.getFocusIndex() != _scrollPosition.getFocusIndex()) {
			_mediaManager.onFocusEntityChanged();
			_memoryManager.onLifecycleWindowsInvalidated();
			updateDisplayIfNecessary(oldValue, _scrollPosition, false);
		}
		
		// Scroll in response to scroll descriptor if it came from a different source
		final NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
		// Positions set by this controller, as from onScrollChanged, or by the manager itself are
		// already on screen; any other origin is scrolled to here, with animation if the
		// descriptor asks for it.
		if (desc.caller != CollectionViewController.this && desc.caller != _context.getScrollPositionManager()) {
			_scrollView.finishAnimation();
			scrollToCurrentPosition(desc.animate);
		}
	}
	
	private void layoutArticleCollectionScrollView(int maxWidth, int maxHeight, List<CollectionElement> viewableElements) {
		// Scale, layout params, scroll extent and child sizes are reapplied only when the size
		// differs from the last layout; the extent is given the page width and the viewable
		// element count.
		if (_priorMaxDimension == null || _priorMaxDimension.width != maxWidth || _priorMaxDimension.height != maxHeight) {
			_scrollView.setScalingFactor((float)1.0, (float)1.0, new Rect(0, 0, maxWidth, maxHeight), true);
			
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(maxWidth, maxHeight, Gravity.CENTER);
			_scrollView.setLayoutParams(params);
			
			_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, maxWidth, viewableElements.size(), maxHeight, 1.0f);
			for (int i = 0; i < _collectionElementsControllers.size(); ++i) {
				_collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(maxWidth, maxHeight), _collectionElementsControllers.keyAt(i));
			}
		}
		
		// Recorded even when nothing changed, so the next call compares against this size.
		_priorMaxDimension = new Dimension(maxWidth, maxHeight);
	}
	
	private void updateContentLifecycleWindows(final CollectionScrollPosition position) {
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
		}
		
		// A null position means no context yet, so there is nothing to lay out.
		if (position == null) {
			return;
		}
		
		// A call made during an active pass is deferred through the flag and replayed once that
		// pass ends.
		if (_memoryManager.isMemoryPassActive()) {
			_needsLifecycleWindowUpdate = true;
			return;
		}
		
		_memoryManager.startMemoryPass();

		// Set the initial values for the remaining window size
		// If horizontal navigation is disabled then only center window location is enabled
		if (_isHorizontalNavigationEnabled) {
			_remainingWindowSize.setLocationsToInitialValues();
		} else {
			_remainingWindowSize.setLocationsToDisabled();
			_remainingWindowSize.set(WindowLocation.IN_VIEW, true);
		}
		
		// Cleared at the start of every pass because the array is reused between passes.
		for (int i = 0; i < _controllerAtWindowLocation.length; ++i) {
			_controllerAtWindowLocation[i] = null;
		}
		
		// Get the initial controllers
		final SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
		final SparseArray<AbstractEntityViewController> controllersProcessed= new SparseArray<AbstractEntityViewController>();
		
		final List<CollectionElement> entities = position.getViewableElements();
		
		// Get or create the controller associated with this element
		// The focus controller is always used and requires special treatment
		int leftCollectionElementsIndex, rightCollectionElementsIndex;
		final int startIndex = position.getFocusIndex();
		leftCollectionElementsIndex = rightCollectionElementsIndex = startIndex;
		// The focus controller is fetched or created first and always gets a window. If it has not
		// finished downloading, the handler is attached so neighbours can resume downloads when it
		// does.
		final AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(startIndex), startIndex, 0, true, false);
		boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
		if (!focusFinishedDownloading)
			focusController.getFinishedDownloadingSignal().add(_focusControllerFinishedDownloadingHandler);
		
		// Traverse the visible entities outward from the focus index
		final DpsIterator<CollectionElement> collectionElementIterator =
				new DpsIterator<CollectionElement>(entities, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
		while (collectionElementIterator.hasNext()) {
			// The index is read before next() so that currentIndex matches the element returned.
			final int currentIndex = collectionElementIterator.getIndexOfNextItem();
			// To adjust left or right index we must account for out of order indices (e.g.
			// first elements we examine may be to the right of focus index), so need to make
			// sure we only adjust the left or right index as appropriate relative to focus index
			if (currentIndex > startIndex)
				rightCollectionElementsIndex = currentIndex;
			else if (currentIndex < startIndex)
				leftCollectionElementsIndex = currentIndex;
			
			final CollectionElement collectionElement = collectionElementIterator.next();
			
			// Skip elements on a side that has no enabled window locations left
			if (currentIndex > startIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation() ||
					currentIndex < startIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
				// A skipped element is not removed from controllersToDisable, so any existing
				// controller for it is unloaded below.
				continue;
			}
			
			final int distanceFromCurrentCollectionElements = (currentIndex - startIndex);
			AbstractEntityViewController controller;
			if (distanceFromCurrentCollectionElements == 0) {
				controller = focusController;
			} else {
				// Neighbours block new downloads while the focus is still downloading.
				// visibleToUser is always false here, since the distance is non-zero in this
				// branch.
				controller = getCollectionElementsController(collectionElement, currentIndex,
						distanceFromCurrentCollectionElements, distanceFromCurrentCollectionElements == 0, !focusFinishedDownloading);

				// unregister focus controller so that this controller won't change state in response to the focus
				// controller's signal
				controller.getFinishedDownloadingSignal().remove(_focusControllerFinishedDownloadingHandler);
			}
			
			// Remove controller from disabled list
			controllersToDisable.remove(currentIndex);
			
			// Get and modify the window size for the collection element
			final WindowSize collectionElementWindowSize = controller.getWindowSize();
			
			// Set the windows based on side of center
			if (currentIndex == startIndex) {
				// The focus takes every remaining enabled location and is pinned to IN_VIEW as its
				// center. Right neighbours take only right-side locations, and left neighbours
				// only left-side ones.
				collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
				collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
			} else if (currentIndex > startIndex) {
				collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
			} else /* currentIndex < startIndex */ {
				collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
			}
			
			// Notify the controller of the varying window sizes
			controller.updateWindowSize(collectionElementWindowSize);
			
			// Subtract the new lifecycle windows from the remaining lifecycle windows size
			_remainingWindowSize.disableFrom(collectionElementWindowSize);
			
			// Add this controller to a dictionary of controllers at specific window location
			for (WindowLocation location : WindowLocation.values()) {
				if (!collectionElementWindowSize.get(location)) {
					continue;
				}
				
				final int ordinal = location.ordinal();
				// A location may be claimed by at most one controller per pass; disableFrom above
				// is what keeps later controllers off locations already claimed.
				if (_controllerAtWindowLocation[ordinal] != null) {
					throw new IllegalStateException("CollectionElements controller was not null at location " + location);
				}
				
				_controllerAtWindowLocation[ordinal] = controller;
				
				// Track the controller as processed
				controllersProcessed.put(currentIndex, controller);
			}
			
			// Break if we have no room left to render
			if ((currentIndex == startIndex) ? !_remainingWindowSize.containsEnabledWindowLocation() :
					currentIndex > startIndex ? !_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
							(leftCollectionElementsIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) :
							!_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
							(rightCollectionElementsIndex >= entities.size()-1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
				// Stops when nothing is left to hand out. After the focus, that is when no
				// location remains at all. After a right element, it is when the right side is
				// used up and the left side is also used up or has no elements left, with the left
				// index at 0. Left elements use the mirror test, bounded by the last index.
				break;
			}
		}
		
		// Disable view controllers that were not selected
		for (int i = 0; i < controllersToDisable.size(); ++i) {
			final int index = controllersToDisable.keyAt(i);
			final AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
			// A disabled controller leaves both the scroll view and the live map, so a later pass
			// creates a new one if its element comes back into range.
			controllerToDisable.unloadController();
			_scrollView.removeView(controllerToDisable.getView());
			_collectionElementsControllers.remove(index);
		}
		
		// Notify all controllers that lifecycle updates are starting
		for (int i = 0; i < controllersProcessed.size(); ++i) {
			final AbstractEntityViewController controller = controllersProcessed.valueAt(i);
			// Every processed controller is told that a lifecycle update is starting before any of
			// them is given a distance or a state.
			controller.onLifecycleUpdateStarting();
		}
		
		// Update the distance from the focus element on all processed controllers
		int locationOrdinal;
		int locationOrdinalCutoff;
		
		for (int i = 0; i < controllersProcessed.size(); ++i) {
			final AbstractEntityViewController controller = controllersProcessed.valueAt(i);
			// Distance is signed, negative left of the focus and positive right of it; controllers
			// other than the focus are reset to the default article scale.
			final int distance = controllersProcessed.keyAt(i) - startIndex;
			controller.setDistanceFromFocusCollectionElement(distance, distance == 0);
			if (distance != 0) {
				controller.setArticleScaleToDefault();
			}
		}
		
		// Find the furthest window location that fits in memory. After this point set all remaining content to far
		for (locationOrdinalCutoff = 0; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; ++locationOrdinalCutoff) {
			final AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinalCutoff];
			if (controller == null) {
				continue;
			}
			
			if (!controller.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff])) {
				DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[locationOrdinalCutoff]);
				break;
			}
		}
		
		// Set all remaining windows to far
		for (locationOrdinal = locationOrdinalCutoff; locationOrdinal < WINDOW_LOCATION_LENGTH; ++locationOrdinal) {
			final AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
			if (controller == null) {
				continue;
			}
			
			final WindowLocation location = WindowLocation.values()[locationOrdinal];
			controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
		}
		
		// If window can fit in memory allow it go to it's window size
		for (locationOrdinal = 0; locationOrdinal < locationOrdinalCutoff; ++locationOrdinal) {
			final AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
			if (controller == null) {
				continue;
			}
			
			final WindowLocation location = WindowLocation.values()[locationOrdinal];
			controller.setContentLifecycle(location, location.getLifecycleState());
		}
		
		_memoryManager.endMemoryPass();

		if (_needsLifecycleWindowUpdate) {
			_needsLifecycleWindowUpdate = false;
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
			// Replays with the current _scrollPosition rather than the passed one, because the
			// position may have changed during the pass.
			updateContentLifecycleWindows(_scrollPosition);
		}
	}
	
	private void handleImmediateVisibilityChange(final CollectionScrollPosition position) {
		// Reset the lifecycle state of visible controllers
		final Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;
		_lastVisibleWindowSet = new HashSet<Integer>();

		// Always have a controller for the focus collection element, even if not viewable
		int focusIndex = position.getFocusIndex();
		final AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(focusIndex), focusIndex, 0, true, false);
		boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
		for (int i = position.getLeftIndex(); i <= position.getRightIndex(); ++i) {
			AbstractEntityViewController controller;
			if (i == focusIndex) {
				controller = focusController;
			} else {
				CollectionElement element = position.getViewableElements().get(i);
				// Every controller fetched or created here is marked visibleToUser, and neighbours
				// block new downloads while the focus is still downloading.
				controller = getCollectionElementsController(element, i, i - position.getFocusIndex(), true, focusFinishedDownloading == false);
			}

			// Set immediate visibility on controller
			controller.setImmediateVisibility(true);
			
			lastWindowIndexes.remove(i);
			_lastVisibleWindowSet.add(i);
		}

		// Remove visibility from now non visible controllers
		for (Integer index : lastWindowIndexes) {
			// Looked up in the live map, so an index whose controller was already unloaded yields
			// null and is skipped.
			final AbstractEntityViewController controller = _collectionElementsControllers.get(index);
			if (controller != null) {
				controller.setImmediateVisibility(false);
			}
		}

	}

	@Override
	public void onScrollChanged(View v, int x, int y, int oldx, int oldy) {
		// Scroll events are ignored before the context exists, because _scrollPosition is set only
		// together with it.
		if (_context == null) {
			return;
		}

		// Min and max are determined by pixel position
		int leftCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		int rightCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		
		// Determine the focus index
		int previousFocusIndex = _scrollPosition.getFocusIndex();
		int nextFocusIndex = previousFocusIndex;
		// The focus moves only once the visible range has fully left the old focus on one side.
		// For example, with focus 3, a range of 3..4 keeps 3 and a range of 4..4 moves it to 4. A
		// range of 2..3 keeps 3, and 2..2 moves it to 2.
		if (leftCollectionElementsIndex >= previousFocusIndex && rightCollectionElementsIndex > previousFocusIndex) {
			nextFocusIndex = leftCollectionElementsIndex;
		} else if (leftCollectionElementsIndex < previousFocusIndex && rightCollectionElementsIndex <= previousFocusIndex) {
			nextFocusIndex = rightCollectionElementsIndex;
		}

		// The new position keeps the same chunk and viewable list. A missing element is logged and
		// its name is passed as null. Passing this controller as the caller makes
		// handleScrollPositionChange skip scrolling back.
		final CollectionElement element = _scrollPosition.getViewableElements().get(nextFocusIndex);
		if (element == null) {
			DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position changed.", nextFocusIndex);
		}
		
		// Generate a new object to pass to the shared state
		final CollectionScrollPosition newPosition = new CollectionScrollPosition(
				leftCollectionElementsIndex,
				rightCollectionElementsIndex,
				nextFocusIndex,
				(element == null) ? null : element.getContentElement().getName(),
				_scrollPosition.getChunk(),
				_scrollPosition.getViewableElements());
		
		// Notify the content model that the scroll position changed
		_context.getScrollPositionManager().setScrollPosition(newPosition, new NavigationController.ScrollDescriptor(this, false), false);
	}

	@Override
	public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {
		// Nothing to do
	}

	public View getView() {
		return _collectionView;
	}
	
	public CollectionContext getContext() {
		return _context;
	}
	
	/**
	 * Acts only after a pause, so the first resume after construction does nothing.
	 */
	public void onResume() {
		if (!_isActivityPaused) {
			return;
		}
		_isActivityPaused = false;
		
		// Refresh the metering info, get new offers, and check for updated Publication/TLC
		_executor.execute(_refreshMeteringInfoRunnable);
		// Runnables that read _context are queued only once it exists.
		if ((_context) != null) {
			_executor.execute(_refreshOffersRunnable);
			_executor.execute(_updatePublication);
			_executor.execute(_updateTopLevelCollection);
		}
		_executor.execute(_refreshIntegratorsRunnable);

		// Add handler so the next time we need lifecycle windows they are invalidated
		_memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

		// Invalidate windows now
		_memoryManager.onLifecycleWindowsInvalidated();
	}
	
	/**
	 * Stops reserved-memory updates while paused and persists the current element in the
	 * background; the out-of-memory handler stays registered.
	 */
	public void onPause() {
		_isActivityPaused = true;
		_memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
		if (_context != null && _context.getCollectionElement() != null) {
			_context.getCollectionElement().backgroundPersist();
		}
		
		// Clean out non-entitlements
		_entitlementService.clearNonEntitlements();
	}
	
	public void onDestroy() {
		// The destroyed flag makes every later display update return false at once.
		_isActivityDestroyed = true;
		_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
		_memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);
		
		if (_context != null) {
			_context.onDestroy();
		}
		
		// Unloads from a clone because the live map is edited inside the loop. Controllers are
		// only ever added through _scrollView.addView, so whenever one exists the scroll view does
		// too.
		final SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
		for (int i = 0; i < controllersToDisable.size(); ++i) {
			final int index = controllersToDisable.keyAt(i);
			final AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
			controllerToDisable.unloadController();
			_scrollView.removeView(controllerToDisable.getView());
			_collectionElementsControllers.remove(index);
		}
		controllersToDisable.clear();
	}
	
	/**
	 * Returns the controller cached at a viewable index, creating it on a miss. A new controller's
	 * view takes the index as its id, is sized for that page and is added to the scroll view. On a
	 * hit, only the flattened article position and the download block are updated, and element and
	 * visibleToUser are ignored.
	 */
	private AbstractEntityViewController getCollectionElementsController(CollectionElement element, int index,
	                                                                    int distanceFromCurrentCollectionElements,
	                                                                    boolean visibleToUser,
	                                                                    boolean preventNewDownloads) {
		AbstractEntityViewController controller = _collectionElementsControllers.get(index);
		if (controller == null) {
			DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, element.getId());
			
			controller = _controllerFactory.createEntityViewController(_context, element,
					distanceFromCurrentCollectionElements, visibleToUser, preventNewDownloads);
			controller.getView().setId(index);
			controller.setMaxDimensions(_maxDimension, index);
			_scrollView.addView(controller.getView());
			controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
			_collectionElementsControllers.put(index, controller);
		} else {
			controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
			controller.setPreventNewDownloads(preventNewDownloads);
		}
		
		return controller;
	}
	
	/**
	 * Places the focus page's left edge at focus index times page width; for example, focus 4 at
	 * width 1000 scrolls to x 4000.
	 */
	private void scrollToCurrentPosition(final boolean animate) {
		int width = _maxDimension.width;
		_scrollView.scrollToScaledPosition(_scrollPosition.getFocusIndex() * width, 0, animate, true);
	}
	
	/**
	 * Synchronized because executor runnables and the removal handler both call it; the removal
	 * handler is detached from the old operation and attached to the new one.
	 */
	private synchronized void setPendingOperation(final Operation pendingOperation) {
		if (_pendingOperation != null) {
			_pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
		}
		_pendingOperation = pendingOperation;
		if (_pendingOperation != null) {
			_pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
			// Dispatching once by hand covers an operation that finished before it was registered.
			_pendingOperationRemovedHandler.onDispatch(_pendingOperation);
			
			// Posted to the UI thread because the callers that pass an operation run on the
			// executor.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_splashScreenView.setOperation(pendingOperation, null);
				}
			});
		}
	}
	
	/**
	 * Initiates a DisplayUpdate
	 * @return true if an asynchronous call is made to update the display, false if the display did not need to be updated
	 */
	private boolean updateDisplayIfNecessary() {
		return updateDisplayIfNecessary(null, _scrollPosition, true);
	}

	/**
	 * Initiates a DisplayUpdate if required
	 * @param oldPosition the position before an event
	 * @param newPosition the position from an event
	 * @param forceUpdate if display update should be forced, otherwise determines if an update is needed based on changes
	 *                    between oldPosition and newPosition
	 * @return true if an asynchronous call is made to update the display, false if the display did not need to be updated
	 */
	private boolean updateDisplayIfNecessary(CollectionScrollPosition oldPosition, CollectionScrollPosition newPosition, boolean forceUpdate) {
		// After onDestroy no work is queued.
		if (_isActivityDestroyed) {
			return false;
		}
		
		// Refresh entitlement state as needed
		if (_needsMeteringInfoRefresh.getAndSet(false)) {
			_executor.execute(_refreshMeteringInfoRunnable);
		}
		if (_needsIntegratorsRefresh.getAndSet(false)) {
			_executor.execute(_refreshIntegratorsRunnable);
		}
		if (_needsRestorePurchases.getAndSet(false)) {
			_executor.execute(_restorePurchasesRunnable);
		}
		
		// Update the Publication/TLC if needed
		if (_needsPublicationUpdate.getAndSet(false)) {
			_executor.execute(_updatePublication);
		}
		
		// Early return if we haven't gotten our initial state set
		if (!_hasInitialApplicationRunnableCompleted) {
			if (!_hasInitialApplicationRunnableBeenRequested) {
				_hasInitialApplicationRunnableBeenRequested = true;
				_executor.execute(_initialApplicationLevelRunnable);
			}
			return true;
		}
		
		// The initial controller runnable is queued once per time its flag is set, and while it is
		// pending every call returns true without touching the model.
		if (_needsInitialControllerRunnable.getAndSet(false)) {
			_isInitialControllerRunnablePending = true;
			_executor.execute(_initialControllerRunnable);
			return true;
		}
		
		if (_isInitialControllerRunnablePending) {
			return true;
		}
		
		synchronized (this) {
			// With all refreshes done, a still-missing model object leaves the display waiting
			// instead of building a context from nulls.
			if (_collectionElement == null || _publication == null ||
					_drawerCollectionElement == null || _drawerCollection == null) {
				DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model " +
						"object somewhere: %s, %s, %s, %s",
						_collectionElement, _publication, _drawerCollectionElement,
						_drawerCollection);
				return true;
			}
		}
		
		// create and initialize context object if necessary
		if (_context == null) {
			synchronized (this) {
				// Setup context object
				final Collection collection = _collectionElement.isTopLevelCollection() ? _drawerCollection : (Collection) _collectionElement.getContentElement();
				if (collection == null) {
					throw new IllegalStateException("Cannot initialize context without a collection");
				}
				
				_context = _controllerFactory.createCollectionContext(_activity, _hudViewController,
						_collectionElement, collection, _publication,
						_drawerCollectionElement, _drawerCollection, _fragment, _executor, _applicationDownloadManager);
				_activity.setCollectionContext(_context);
				
				if (_loadAtStatus == LoadAtStatus.SUCCESS) {
					final String fragment = _loadAt.getFragment();
					if (fragment != null && !fragment.equals("0")) {
						final String navToURI = "navto://article/" + _loadAt.getEntityName() + "#" + _loadAt.getFragment();
						_context.getNavigationController().handleNavToUri(Uri.parse(navToURI));
					}
				}
			}
			// Subscribing here starts the scroll-signal flow. newPosition is replaced because the
			// caller's value was read before _scrollPosition existed.
			_context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
			_scrollPosition = _context.getScrollPositionManager().getScrollPosition();
			newPosition = _scrollPosition;
			_hudViewController.setCollectionContext(_context);
			
			// Show the focus download progress
			if (_context.getCollectionDownloadManager() != null)
				_context.getCollectionDownloadManager().setFocusOperationChangedListener(new CollectionDownloadManager.FocusOperationChangedListener() {
					@Override
					public void onFocusOperationChanged(final Operation<OperationProgress> operation) {
						_progressBar.setOperation(operation);
					}
				});
		}
		
		if (_needsOffersRefresh.getAndSet(false)) {
			_executor.execute(_refreshOffersRunnable);
		}
		
		// Create the scroll view once the dimensions are known and the activity transition is done
		if ((_scrollView == null) && (_maxDimension != null) && _hasActivityTransitionCompleted) {
			// Setup target dimension object
			_context.setTargetDimension(_maxDimension);
			
			// Layout article container
			_scrollView = _viewFactory.createScrollView(_context.getActivity());
			_scrollView.addScrollListener(CollectionViewController.this);
			_scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
			// Inserted as the first child so the collection view's other children draw over it.
			_collectionView.addView(_scrollView, 0);
			
			// Dismiss splash screen
			_splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
			// Lays out and jumps to the focus page without animation before the first lifecycle
			// invalidation.
			layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
			scrollToCurrentPosition(false);
			
			// Signal the lifecycle windows should be updated the next time we have free memory
			_memoryManager.onLifecycleWindowsInvalidated();
			
			// Set horizontal scrolling to enabled or disabled based on the current collection
			List<CollectionElement> elements = _scrollPosition.getViewableElements();
			CollectionElement primaryElement = null;
			// The focus element's collection decides horizontal navigation; a focus index beyond
			// the end of the list leaves the default, enabled.
			if (elements.size() > _scrollPosition.getFocusIndex())
				primaryElement = elements.get(_scrollPosition.getFocusIndex());
			if (primaryElement != null) {
				Collection collection = primaryElement.getCollection();
				if (collection != null) {
					_isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
					_scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
				}
			}
		} else if (_priorMaxDimension != null && (_maxDimension.width != _priorMaxDimension.width || _maxDimension.height != _priorMaxDimension.height)) {
			// Fragment dimensions changed
			// Resize view controllers for collection elements list
			layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
		}
		
		if (!newPosition.getChunk().isComplete()) {
			// Prefetch runs only while the chunk is incomplete, with a threshold of half a page
			// plus one. For example, page size 10 gives 6, so with 20 viewable elements a focus of
			// 14 or higher queues a next-load, and a move back to a focus below 6 queues a
			// previous-load.
			final int pagePrefetchIndices = (newPosition.getChunk().pageSize() / 2) + 1;
			int oldFocusIndex = 0;
			if (oldPosition != null)
				oldFocusIndex = oldPosition.getFocusIndex();

			// A forced update only ever looks forward. A previous-load needs a real move toward
			// lower indexes, and oldFocusIndex defaults to 0 when there is no old position.
			if (!_isLoadingMoreElementsNext && (forceUpdate || newPosition.getFocusIndex() > oldFocusIndex)) {
				final boolean isLoadMoreThresholdReached = (newPosition.getFocusIndex() + pagePrefetchIndices >= newPosition.getViewableElements().size());
				if (isLoadMoreThresholdReached) {
					_isLoadingMoreElementsNext = true;
					_executor.execute(_loadMoreElementsNext);
				}
			}
			else if (!_isLoadingMoreElementsPrevious && newPosition.getFocusIndex() < oldFocusIndex) {
				final boolean isLoadMoreThresholdReached = newPosition.getFocusIndex() - pagePrefetchIndices < 0;
				if (isLoadMoreThresholdReached) {
					_isLoadingMoreElementsPrevious = true;
					_executor.execute(_loadMoreElementsPrevious);
				}
			}
		}
		
		// False means nothing asynchronous held the display back on this call.
		return false;
	}

	/**
	 * Runs on the executor from the initial controller runnable. A shell collection is refreshed
	 * and awaited, then adopted as the drawer if it is top level; a non-shell one only fills a
	 * missing drawer. A null element throws inside the try, and that also returns false.
	 */
	private boolean refreshCollection() {
		try {
			CollectionElement collectionElement;
			synchronized (this) {
				collectionElement = _collectionElement;
			}
			final Collection collection = (Collection) collectionElement.getContentElement();
			if (collection.isShell()) {
				final EntityRefreshOperation op = collection.refresh();
				setPendingOperation(op);
				op.waitForCompletion();
				if (op.getState().equals(OperationState.COMPLETED)) {
					if (collectionElement.isTopLevelCollection()) {
						final Collection drawerCollection = (Collection) collectionElement.getContentElement();
						synchronized (CollectionViewController.this) {
							_drawerCollectionElement = collectionElement;
							_drawerCollection = drawerCollection;
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				CollectionElement drawerCollectionElement;
				synchronized (CollectionViewController.this) {
					drawerCollectionElement = _drawerCollectionElement;
				}
				if (drawerCollectionElement == null && collectionElement.isTopLevelCollection()) {
					synchronized (CollectionViewController.this) {
						_drawerCollectionElement = collectionElement;
						_drawerCollection = (Collection) collectionElement.getContentElement();
					}
				}
				return true;
			}
		} catch (final Exception e) {
			DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");
			return false;
		}
	}
	
	/**
	 * The publication is read again after the refresh. Success needs both a COMPLETED state and
	 * top-level content, and in either branch the current element and the drawer both become that
	 * top-level content.
	 */
	private boolean refreshPublication() {
		// Fetch the Publication and look for the TLC
		try {
			boolean succeeded = true;
			synchronized (CollectionViewController.this) {
				_publication = MainApplication.getPublication();
			}
			if (_publication.isShell()) {
				final EntityRefreshOperation op = _publication.refresh();
				setPendingOperation(op);
				op.waitForCompletion();
				synchronized (CollectionViewController.this) {
					_publication = MainApplication.getPublication();
				}
				if (op.getState().equals(OperationState.COMPLETED) && _publication.getTopLevelContent() != null) {
					final CollectionElement collectionElement = _publication.getTopLevelContent();
					final Collection drawerCollection = (Collection) collectionElement.getContentElement();
					synchronized (CollectionViewController.this) {
						_collectionElement = collectionElement;
						_drawerCollectionElement = collectionElement;
						_drawerCollection = drawerCollection;
					}
				} else {
					succeeded = false;
				}
			} else {
				final CollectionElement collectionElement = _publication.getTopLevelContent();
				final Collection drawerCollection = (Collection) collectionElement.getContentElement();
				synchronized (CollectionViewController.this) {
					_collectionElement = collectionElement;
					_drawerCollectionElement = collectionElement;
					_drawerCollection = drawerCollection;
				}
			}
			return succeeded;
		} catch (final Exception e) {
			DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");
			return false;
		}
	}
	
	/**
	 * Tries the LoadAt once. On a 404 for a find-element launch, when the publication has a
	 * get-entity href, it swaps in a new sideloaded collection named by a random UUID and retries
	 * as a get-entity load. Only READY or SUCCESS count as success.
	 */
	private boolean handleLoadAt(final LoadAt loadAt) {
		LoadAtStatus status = doLoadAt(loadAt);
		
		// If it wasn't found then throw a sideloading content element onto the carousel
		if (LoadAtStatus.NOT_FOUND == status && LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAt.getType() && _publication.getGetEntityHref() != null) {
			final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
			collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
			collectionDescriptor.selfHref = UUID.randomUUID().toString();
			collectionDescriptor.entityId = collectionDescriptor.selfHref;
			collectionDescriptor.name = collectionDescriptor.selfHref;
			collectionDescriptor.isSideloaded = true;
			
			final Collection collection = _entityFactory.getOrCreateCollection(collectionDescriptor);
			final CollectionElement collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
			
			synchronized (CollectionViewController.this) {
				_collectionElement = collectionElement;
			}
			
			_loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_GET_ENTITY, -1, loadAt.getEntityType(),
							loadAt.getEntityName(), loadAt.getFragment(), null, null, null, null);
			status = doLoadAt(_loadAt);
		}
		
		_loadAtStatus = status;
		
		// If we succeeded set the content position to the specified loadAt name
		if (LoadAtStatus.SUCCESS == _loadAtStatus) {
			synchronized (CollectionViewController.this) {
				// On success the element's scroll position is set to the entity named by the
				// original LoadAt, with this controller as the caller.
				_collectionElement.setScrollPosition(new CollectionScrollPosition(loadAt.getEntityName()), new NavigationController.ScrollDescriptor(CollectionViewController.this, false),false);
			}
		}
		
		switch (status) {
			case READY:
			case SUCCESS:
				return true;
			
			default:
				return false;
		}
	}
	
	/**
	 * Maps the outcome to a status: COMPLETED is SUCCESS, a DistributionException with response
	 * code 404 is NOT_FOUND, and anything else is FAILED. An exception from the wait is ignored;
	 * only the final state and the throwable decide.
	 */
	private LoadAtStatus doLoadAt(final LoadAt loadAt) {
		CollectionElement collectionElement;
		synchronized (CollectionViewController.this) {
			collectionElement = _collectionElement;
		}
		
		final Collection collection = (Collection) collectionElement.getContentElement();
		final CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAt);
		setPendingOperation(op);
		
		try {
			op.waitForCompletion();
		} catch (final Exception e) {
			// Check the state model to see what happened
		}
		
		final LoadAtStatus status;
		if (op.getState() == OperationState.COMPLETED) {
			status = LoadAtStatus.SUCCESS;
		} else {
			final Throwable throwable = op.getThrowable();
			if (throwable instanceof DistributionException && 404 == ((DistributionException)throwable).getResponseCode()) {
				status = LoadAtStatus.NOT_FOUND;
			} else {
				status = LoadAtStatus.FAILED;
			}
		}
		return status;
	}
	
	/**
	 * READY is the starting value and counts as success in handleLoadAt; PENDING marks a lookup in
	 * progress.
	 */
	private enum LoadAtStatus {
		READY,
		PENDING,
		SUCCESS,
		NOT_FOUND,
		FAILED
	}
}
