/*
 * Implements a base web view for collection content that decides, event by event, whether a touch
 * goes to the page or to the shared central gesture detector. onTouchEvent accepts touches only
 * when interaction is enabled and the page has finished loading, and keeps copies of the down and
 * up events. It then routes the event through routeEvent when the HTML contract enables viewer
 * navigation, passes it straight to the WebView, or, after cancelCurrentGestureForWebView,
 * forwards it to the central detector. routeEvent watches the view's on-screen x while the central
 * detector owns the gesture and hands the gesture to the page once the view is back at its start
 * position and the page can still scroll that way. loadContent, reloadContent and unloadContent
 * manage one load of _uri, the fragment pause and resume handlers, and the lifecycle delegate's
 * visibility and ready state, and onPageFinished marks the load complete so touches are accepted.
 */
package com.adobe.ayv.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.collectionview.gesture.VisibilityOverrider;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.UriUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.web.DpsWebChromeClient;
import com.adobe.ayv.web.WebViewUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider, IContent {

    // nested class declarations

    public interface ScrollListener {

        /**
         * Called from onTouchEvent on ACTION_UP, once per listener, with the gesture's last
         * vertical direction, only when the web view owned the gesture and some vertical movement
         * was seen.
         */
        void onScrollEnd(Direction direction);

    }


    /**
     * The x tracking uses LEFT and RIGHT, the y tracking uses UP and DOWN, and NONE means no
     * movement yet in the current gesture.
     */
    public enum Direction {NONE, LEFT, RIGHT, UP, DOWN}


    /**
     * Per-gesture tracking state, reset on every ACTION_DOWN and updated by routeEvent as move
     * events arrive.
     */
    private class GestureMotionState {

        public int offsetXPos = 0;              // Web content pos x based on screen coordinates.
        public int prevXPos = 0;                // Most recent web content pos x based on screen coordinates.

        public float offsetYPos = 0;            // Touch pos y based on raw screen coordinates.
        public float prevYPos = 0;              // Most recent touch pos y based on raw screen coordinates.

        /**
         * Directions are only overwritten when the position actually changes, so an event with no
         * movement keeps the previous direction.
         */
        public Direction xDirection = Direction.NONE;
        public Direction yDirection = Direction.NONE;


        /**
         * Records the starting x of the view and the starting raw y of the touch as both the
         * offset and the previous value, so the first move is compared against the start point.
         */
        public void reset(final MotionEvent event) {

            // Grab the current position of web content based on screen coordinates.
            DpsAbstractWebView.this.getLocationOnScreen(_viewLocation);

            // The outer _gestureMotionState is the only instance of this class, so writing through
            // it sets the same fields as writing through this.
            DpsAbstractWebView.this._gestureMotionState.offsetXPos = DpsAbstractWebView.this._viewLocation[0];
            DpsAbstractWebView.this._gestureMotionState.prevXPos = DpsAbstractWebView.this._viewLocation[0];

            // Track the y axis position based on MotionEvent.
            DpsAbstractWebView.this._gestureMotionState.offsetYPos = event.getRawY();
            DpsAbstractWebView.this._gestureMotionState.prevYPos = event.getRawY();

            this.xDirection = Direction.NONE;
            this.yDirection = Direction.NONE;

        }

    }    // class


    // field declarations

    @Inject protected DpsGestureDetector _centralGestureDetector;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected NetworkUtils _networkUtils;
    @Inject protected ThreadUtils _threadUtils;
    @Inject protected SignalFactory _signalFactory;
    @Inject WebViewUtils _webViewUtils;

    /**
     * Created in the constructor from the content element and the migration flag, and installed as
     * the WebView's client in initViews.
     */
    protected DpsWebViewClient _webViewClient = null;
    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Starts null and is not assigned in this class. It must be set before
     * onCreateInputConnection, loadContent, unloadContent, makeVisible or onPageFinished run,
     * because each one dereferences it.
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;
    /**
     * Holds a fragment to append to _uri on the next load. loadContent takes it with
     * getAndSet(null), so each anchor is applied at most once.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * True once loadUrl has been issued for _uri. It blocks a second load until forceNextReload or
     * unloadContent clears it.
     */
    protected boolean _hasLoaded = false;
    /**
     * Set by onPageFinished and cleared by unloadContent. onTouchEvent refuses every touch while
     * it is false.
     */
    protected boolean _loadCompleted = false;

    /**
     * Registered in loadContent and removed in unloadContent, so pause and resume follow the
     * containing fragment only while content is loaded.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(final Void data) {

            // If the containing fragment resumed and not as a result of a config change, call onResume.
            if (!DpsAbstractWebView.this._context.getActivity().isChangingConfigurations()) {

                DpsAbstractWebView.this.onResume();

            }

        }

    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(final Void data) {

            // If the containing fragment paused and not as a result of a config change, call onPause.
            if (!DpsAbstractWebView.this._context.getActivity().isChangingConfigurations()) {

                DpsAbstractWebView.this.onPause();

            }

        }

    };


    protected final CollectionContext _context;
    protected final ContentElement _contentElement;


    protected boolean _hasSentDownToWebView = false;

    /**
     * Decides where routeEvent sends events. It is reset to UNKNOWN on every ACTION_DOWN, and
     * onTouchEvent and routeEvent switch it to WEBVIEW.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /**
     * Owned copies obtained from incoming events. This view recycles the previous copy when it
     * replaces one, unless a retrieve...ForConsumption call has already handed it out.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Scratch buffer shared by GestureMotionState.reset and routeEvent for getLocationOnScreen
     * results.
     */
    private final int[] _viewLocation = new int[2];

    /**
     * Once set for a gesture, later events of that gesture go to the central detector instead of
     * the page. It is cleared on the next ACTION_DOWN.
     */
    protected boolean _webViewNavigationCancelled = false;
    /**
     * Ensures the stored down event is forwarded to the central detector at most once per gesture,
     * before the first forwarded event.
     */
    private boolean _hasSentDownToCentral = false;
    private ArrayList<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();

    private final IHtmlContract _contract;


    /**
     * Raw screen coordinates of the last event that passed onTouchEvent's guards.
     */
    private float _latestX;
    private float _latestY;

    /**
     * The order matters: initViews runs before _localGestureListener and _contract are assigned,
     * so nothing it calls may rely on them. The contract type is chosen by isMigrated.
     */
    public DpsAbstractWebView(final CollectionContext context, final ContentElement contentElement, final String id, final boolean isMigrated) {

        super(context.getActivity());

        // Inject web view.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        this._context = context;
        this._contentElement = contentElement;

        this._webViewClient = new DpsWebViewClient(contentElement, isMigrated);

        initViews(id);

        this._localGestureListener = new DpsWebViewGestureListener(this);

        DpsLog.d(DpsLogCategory.WEBVIEW, "Instantiating WebView for Jupiter Contract? webView id: %s isMigrated: %s.", id, isMigrated);

        if (isMigrated) {

            this._contract = new MigratedHtmlContract(this);

        } else {

            this._contract = new JupiterHtmlContract(this, this._context);

        }

    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
    	 
	    // Only a view that is currently in view toggles the layer. The toggle ends on a hardware
	    // layer whatever type was set before.
	    if (IContentLifecycle.LifecycleState.IN_VIEW == this._lifecycleDelegate.getLifecycleState()) {
		    
		    // Check if we are responsible for managing an active IME.
		    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	
		    if (null != imm && imm.isAcceptingText()) {

		        DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", this._uri);

		        //
		        // We need to toggle the layer type to display an IME!
		        //
		        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		        
	        }
	        
	    }
	    
	    return super.onCreateInputConnection(outAttrs);
	    
	}

	@Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Returns false and ignores the event when interaction is disabled or the page has not
        // finished loading. It also returns false for an ACTION_DOWN that arrives while the
        // central detector already reports a pointer being handled.
        final boolean retval;

        if ((this._userInteractionEnabled) && (this._loadCompleted)) {

            final int action = event.getActionMasked();

            if ((!this._centralGestureDetector.isDpsHandlingPointer()) || (action != MotionEvent.ACTION_DOWN)) {

                final int[] locationOnScreen = new int[2];
                this.getLocationOnScreen(locationOnScreen);

                // A second pointer going down while the view's left edge sits at screen x 0 makes
                // the page the gesture target.
                if (action == MotionEvent.ACTION_POINTER_DOWN && locationOnScreen[0] == 0) {

                    setGestureTarget(GestureTarget.WEBVIEW);

                }

                if (action == MotionEvent.ACTION_DOWN) {

                    // Marks the pointer as handled, so another view's onTouchEvent refuses a new
                    // ACTION_DOWN until this gesture ends with UP or CANCEL.
                    this._centralGestureDetector.setDpsHandlingPointer(true);

                    // Clears the previous gesture's stored events, target, cancel flags and motion
                    // state before any routing decision for this gesture.
                    this.resetGestureState(event, locationOnScreen);

                } else if (action == MotionEvent.ACTION_UP) {

                    this._centralGestureDetector.setDpsHandlingPointer(false);

                    //
                    // Store the most recent up event on this webview.
                    //
                    setLatestUpEvent(MotionEvent.obtain(event));

                    // Notifies the end of a scroll.
                    if (this._gestureTarget == GestureTarget.WEBVIEW && this._gestureMotionState.yDirection != Direction.NONE) {

                        for (final ScrollListener scrollListener : this._scrollListeners) {

                            scrollListener.onScrollEnd(this._gestureMotionState.yDirection);

                        }

                    }

                } else if (action == MotionEvent.ACTION_CANCEL) {

                    this._centralGestureDetector.setDpsHandlingPointer(false);

                }

                _latestX = event.getRawX();
                _latestY = event.getRawY();
                
                DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s",
                    action, event.getRawX(), event.getRawY(), _gestureTarget);

                // Three paths: contract navigation routes through routeEvent, plain mode goes
                // straight to the WebView, and a cancelled web view gesture goes to the central
                // detector. The first two paths depend only on the cancel flag, which
                // cancelCurrentGestureForWebView sets.
                if (this._contract.isViewerNavigationEnabled() == true && (this._webViewNavigationCancelled == false)) {

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");

                    this.routeEvent(event);

                    retval = true;

                } else {

                    if (this._webViewNavigationCancelled == false) {

                        DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");

                        retval = super.onTouchEvent(event);

                    } else {

                        DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");

                        // Send to central the down event
                        if (!this._hasSentDownToCentral) {

                            this._hasSentDownToCentral = true;

                            // sendToCentral rewrites the location of the event it is given, so the
                            // stored down copy itself ends up in raw screen coordinates.
                            this.sendToCentral(this._latestDownEvent);

                        }

                        this.sendToCentral(event);

                        retval = true;

                    }

                }

            } else {

                retval = false;

            }

        } else {

            DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                    this._userInteractionEnabled, this._loadCompleted);

            retval = false;

        }

        return retval;

    }

    @Override
    public OnGestureListener getOnGestureListener() {

        return this._localGestureListener;

    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {

        return this._localGestureListener;

    }

    @Override
    public View getView() {

        return this;

    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {

        return this._lifecycleDelegate;

    }

    /**
     * Only the hardware and software layer types are applied. Any other value, such as
     * LAYER_TYPE_NONE, leaves the layer unchanged and returns false.
     */
    @Override
    public boolean setLayerType(final int layerType) {

        final boolean retval;

        if (layerType == LAYER_TYPE_HARDWARE || layerType == LAYER_TYPE_SOFTWARE) {

            super.setLayerType(layerType, null);

            retval = true;

        } else {

            retval = false;

        }

        return retval;

    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {

            // Reports zero for every lifecycle state.
            return 0;

    }

    @Override
    public boolean actingVisible() {

        return true;

    }

    /**
     * Hands the stored down event to the caller and clears the field. This view no longer recycles
     * that event, and a second call before the next down returns null.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {

        final MotionEvent retval = this.getLatestDownEvent();

        this.setLatestDownEvent(null);

        return retval;

    }

    /**
     * Like the down variant, the caller takes over the returned event, and later calls return null
     * until the next up.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {

        // Below Lollipop, no up event is handed out while a support action mode is active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            final Activity activity = this._context.getActivity();

            if (activity instanceof CollectionActivity == true) {

                final CollectionActivity collectionActivity = (CollectionActivity)activity;

                if (collectionActivity.isSupportActionModeActive() == true) {

                    // The stored up event stays in place here and is recycled at the next
                    // ACTION_DOWN.
                    return null;

                }

            }

        }

        final MotionEvent retval = this.getLatestUpEvent();

        this.setLatestUpEvent(null);

        return retval;

    }


    public float getLatestX() {
        return _latestX;
    }
    
    public float getLatestY() {
        return _latestY;
    }
    
    /**
     * Sends the event directly to the WebView's own handling, bypassing the interaction guards,
     * the routing and the stored-event bookkeeping.
     */
    public void consumeTouchEvent(final MotionEvent event) {
    	
        if (event != null) {
        
            super.onTouchEvent(event);
            
        } else {
        
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
            
        }
        
    }

    /**
     * True when the page is scrolled right of its left edge. A scroll x of 0 gives false.
     */
    public boolean isOffsetX() {

        return this.getScrollX() > 0 ? true : false;

    }

    public boolean isOffsetY() {

        return this.getScrollY() > 0 ? true : false;

    }

    public boolean isUserInteractionEnabled() {

        return this._userInteractionEnabled;

    }

    public DpsWebViewClient getWebViewClient_2() {

        return this._webViewClient;

    }

    public GestureTarget getGestureTarget() {

        return this._gestureTarget;

    }

    public void setGestureTarget(final GestureTarget newGestureTarget) {

        this._gestureTarget = newGestureTarget;

    }

    public MotionEvent getLatestDownEvent() {

        return this._latestDownEvent;

    }

    public int getVerticalScrollExtent() {

        return this.computeVerticalScrollExtent();

    }

    public int getVerticalScrollOffset() {

        return this.computeVerticalScrollOffset();

    }

    public int getVerticalScrollRange() {

        return this.computeVerticalScrollRange();

    }

    public int getHorizontalScrollExtent() {

        return this.computeHorizontalScrollExtent();

    }

    public int getHorizontalScrollOffset() {

        return this.computeHorizontalScrollOffset();

    }

    public int getHorizontalScrollRange() {

        return this.computeHorizontalScrollRange();

    }

    /**
     * Returns true only when this call went through the first-load path, even if the URI was not
     * resolvable and nothing was loaded. The zoom settings are applied on every call.
     */
    public boolean loadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);

        // Store the current layer type.
        final int priorLayerType = this.getLayerType();

        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);

        final boolean retval;

        // After a load, _hasLoaded stays true until forceNextReload or unloadContent, so repeated
        // calls skip straight to making the view visible.
        if (!this._hasLoaded) {

            if (this._scaleContentToFit) {

                this.getSettings().setLoadWithOverviewMode( true );
                this.getSettings().setUseWideViewPort( true );

            }

            if (this._useTransparentBackground) {

                // Make the background transparent.
                this.setBackgroundColor(Color.TRANSPARENT);

                //
                // In order to have a transparent webview, hardware acceleration must be off!
                //
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            }

            //
            // Only load when the URI can be resolved.
            //
            if (UriUtils.isResolvableUri(this._uri, this._networkUtils) == true) {

                final Uri.Builder uriBuilder = this._uri.buildUpon();
                // The fragment is set encoded as given. For example, an anchor of "intro" on a URI
                // without a fragment yields a URL ending in "#intro", and the anchor is then
                // cleared.
                uriBuilder.encodedFragment(this._namedAnchor.getAndSet(null));
                final String urlString = uriBuilder.build().toString();

                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", urlString);

                this.loadUrl(urlString);

                this._hasLoaded = true;

            }

            retval = true;

            // Registered only on the first-load path, which unloadContent undoes by removing both
            // handlers.
            this._context.getFragment().getPausedSignal().add(this._fragmentPausedHandler);
            this._context.getFragment().getResumedSignal().add(this._fragmentResumedHandler);

        } else {

            retval = false;

        }

        // Undoes the visibility blocker that unloadContent adds, and runs on both return paths.
        this.makeVisible();

        // A transparent view keeps the software layer set above. Otherwise any layer change made
        // during loading is reverted to the type saved at entry.
        if (!this._useTransparentBackground) {

            this.setLayerType(priorLayerType, null);

        }

        return retval;

    }

    /**
     * Clearing _hasLoaded first makes loadContent take the first-load path again, so the current
     * _uri and any pending anchor are loaded anew.
     */
    public void reloadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);

        this.forceNextReload();

        this.loadContent();

    }

    public void forceNextReload() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);

        this._hasLoaded = false;

    }

    public void unloadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", this._hasLoaded, this._uri);

        //
        // This ensures that the webview is stopped completely
        // and does not consume resources, such as the processor.
        //
        this._lifecycleDelegate.addVisibilityBlocker(this);
        // Loading a blank page replaces the current content. The flags reset here force the next
        // loadContent to load _uri again and refuse touches until onPageFinished.
        this.loadUrl("about:blank");
        this._hasLoaded = false;
        this._loadCompleted = false;
        this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        this._context.getFragment().getPausedSignal().remove(this._fragmentPausedHandler);
        this._context.getFragment().getResumedSignal().remove(this._fragmentResumedHandler);

    }

    /**
     * Completes the load cycle: touches are accepted from here on, and the lifecycle delegate is
     * told the content is fully ready.
     */
    public void onPageFinished(){

        this._loadCompleted = true;
        this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

    }

    /**
     * Null listeners are ignored. Duplicates are kept and are notified once per registration.
     */
    public void addScrollListener(final ScrollListener scrollListener) {

        if (scrollListener != null) {

            this._scrollListeners.add(scrollListener);

        }

    }

    public void removeScrollListener(final ScrollListener scrollListener) {

        if (scrollListener != null) {

            this._scrollListeners.remove(scrollListener);

        }

    }

    void makeVisible() {

        this._lifecycleDelegate.removeVisibilityBlocker(this);

    }

    /**
     * Applies the viewer configuration, blocks script in file URLs from reading other files, and
     * exposes a script interface to the page under a fixed name. The interface is bound to this
     * view's gesture bridge and id, and the view client and chrome client are installed last.
     */
    void initViews(final String id) {

        this._webViewUtils.applyViewerConfig(this);

        //
        // Content loaded from the local file system still loads its own resources (file access is
        // allowed), but its script may not read other local files.
        //
        this.getSettings().setAllowFileAccessFromFileURLs(false);

        // Associate javascript interface object for the content.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");

        final DpsWebViewJavascriptInterface jsInterface = new DpsWebViewJavascriptInterface(
                                                                      this._context,
                                                                      this._contentElement,
                                                                      new JavascriptEventToViewerGesture(this),
                                                                      id);

        this.addJavascriptInterface(jsInterface, "_adobedps_native_overlay");

        this.setWebViewClient(this._webViewClient);

        this.setWebChromeClient(new DpsWebChromeClient());

    }

    boolean isViewerNavigationEnabled() {

        return this._contract.isViewerNavigationEnabled();

    }

    /**
     * Relies on a stored down event from the current gesture. It sends the WebView a cancel built
     * from that event so the page drops its gesture, and the set flag sends every later event of
     * the gesture to the central detector.
     */
    void cancelCurrentGestureForWebView() {

        this._webViewNavigationCancelled = true;

        final MotionEvent event = MotionEvent.obtain(this._latestDownEvent);
        event.setAction(MotionEvent.ACTION_CANCEL);

        super.onTouchEvent(event);

    }

    private void setLatestDownEvent(final MotionEvent latestDownEvent) {

        this._latestDownEvent = latestDownEvent;

    }

    private MotionEvent getLatestUpEvent() {

        return this._latestUpEvent;

    }

    private void setLatestUpEvent(final MotionEvent latestUpEvent) {

        this._latestUpEvent = latestUpEvent;

    }

    /**
     * While the target is CENTRAL, only UP and CANCEL also reach the WebView, so the page can
     * close the gesture it saw begin. For any other target, the y direction is tracked for the
     * scroll-end notification and the event goes to the page.
     */
    private void routeEvent(final MotionEvent event) {

        //
        // While the central gesture detector owns the gesture, track the horizontal
        // movement of the webview on screen. Once the webview returns to its original
        // position and is able to scroll further itself, hand the gesture to the webview.
        //
        if (this._gestureTarget == GestureTarget.CENTRAL) {

            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {

                this.getLocationOnScreen(this._viewLocation);

                // Set the xDirection movement.
                if (this._viewLocation[0] < this._gestureMotionState.prevXPos) {

                    this._gestureMotionState.xDirection = Direction.LEFT;

                } else if (this._viewLocation[0] > this._gestureMotionState.prevXPos) {

                    this._gestureMotionState.xDirection = Direction.RIGHT;

                }

                // Performs a horizontal check to see if the gesture
                // should be handed to the web view.
                if (this._gestureMotionState.xDirection == Direction.LEFT &&
                        this._gestureMotionState.prevXPos > this._gestureMotionState.offsetXPos &&
                        this._viewLocation[0] <= this._gestureMotionState.offsetXPos &&
                        this.willWebViewScroll(this._gestureMotionState)) {

                    // Set the gesture target to the webview.
                    this.setGestureTarget(GestureTarget.WEBVIEW);

                } else if (this._gestureMotionState.xDirection == Direction.RIGHT &&
                        this._gestureMotionState.prevXPos < this._gestureMotionState.offsetXPos &&
                        this._viewLocation[0] >= this._gestureMotionState.offsetXPos &&
                        this.willWebViewScroll(this._gestureMotionState)) {

                    // Set the gesture target to the webview.
                    this.setGestureTarget(GestureTarget.WEBVIEW);

                }

                // Updated on every move, including the one that switched the target, so the next
                // comparison starts from the latest position.
                this._gestureMotionState.prevXPos = this._viewLocation[0];

            }

            // Checked again because the block above may have just handed the gesture to the page,
            // in which case this event already goes to the WebView.
            if (this._gestureTarget == GestureTarget.CENTRAL) {

                this.sendToCentral(event);

                if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {

                    super.onTouchEvent(event);

                }

            } else {

                super.onTouchEvent(event);

            }

        } else {

            // Set the yDirection movement.
            if (event.getRawY() < this._gestureMotionState.prevYPos) {

                this._gestureMotionState.yDirection = Direction.UP;

            } else if (event.getRawY() > this._gestureMotionState.prevYPos) {

                this._gestureMotionState.yDirection = Direction.DOWN;

            }

            this._gestureMotionState.prevYPos = event.getRawY();

            super.onTouchEvent(event);

        }

    }

    /**
     * Changes the passed event in place. Its location becomes the raw screen position, so the
     * central detector sees screen coordinates wherever this view sits.
     */
    private void sendToCentral(final MotionEvent event) {

        // Reset the event position.
        event.setLocation(event.getRawX(), event.getRawY());

        this._centralGestureDetector.onTouchEvent(event);

    }

    /**
     * The previous up event is recycled here because no one consumed it before the new gesture
     * began.
     */
    private void resetGestureState(final MotionEvent event, final int[] locationOnScreen) {

        // Recycle the last up event, set it to null, and then reset the down event.
        final MotionEvent latestUp = this.getLatestUpEvent();

        setLatestUpEvent(null);

        if (null != latestUp) {

            latestUp.recycle();

        }

        this.resetDownEvent(event);

        this._hasSentDownToWebView = false;
        this.setGestureTarget(GestureTarget.UNKNOWN);
        this._webViewNavigationCancelled = false;
        this._hasSentDownToCentral = false;


        this._gestureMotionState.reset(event);

    }

    protected void setReadingApiEnabled(final boolean isEnabled) {

    }

    /**
     * For LEFT, true unless the right edge of the viewport is exactly at the end of the content.
     * For RIGHT, true unless scroll x is 0. Any other direction gives false. Example: range 1200,
     * width 800, scroll 400 gives 1200, so a LEFT move returns false.
     */
    private boolean willWebViewScroll(final GestureMotionState gestureMotionState) {

        boolean retval = false;

        final int webContentWidth = this.computeHorizontalScrollRange();
        final int webViewWidth = this.getWidth();
        final int webViewScrollXPos = this.getScrollX();

        if (gestureMotionState.xDirection == Direction.LEFT) {

            if (webViewScrollXPos + webViewWidth != webContentWidth) {

                retval = true;

            }

        } else if (gestureMotionState.xDirection == Direction.RIGHT) {

            if (webViewScrollXPos != 0) {

                retval = true;

            }

        }

        return retval;

    }

    /**
     * The old event is read before the field is replaced and recycled only afterwards, so the
     * field never holds a recycled event. The copy is needed because the incoming event may be
     * reused by the framework.
     */
    private void resetDownEvent(final MotionEvent event) {

        final MotionEvent latestDown = this.getLatestDownEvent();

        //
        // Store the most recent down event on this webview.
        //
        this.setLatestDownEvent( MotionEvent.obtain( event ) );

        if (null != latestDown) {

            latestDown.recycle();

        }

    }

}    // class
