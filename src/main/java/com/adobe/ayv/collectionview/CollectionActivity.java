/*
 * Runs the collection browsing screen. Its constructor injects services from the application
 * graph. onCreate builds the drawer layout, the HUD controller and a CollectionFragment registered
 * under "fragment_tag". Touches, menu items, drawer picks and back presses are then routed to
 * those parts, and handlers reach the current CollectionContext through _fragment. navigateTo
 * either swaps in a new CollectionFragment on the back stack or relaunches this activity as a
 * fresh task when the back stack must be flushed. The HUD is locked visible while the drawer is
 * open or an action mode runs, and unlocked when they close.
 */
package com.adobe.ayv.collectionview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.auth.AuthenticationFragment;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.ayv.collectionview.controller.CollectionViewUtils;
import com.adobe.ayv.collectionview.controller.HudViewController;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.collectionview.controller.ViewControllerFactory;
import com.adobe.ayv.collectionview.drawer.DrawerMenuItem;
import com.adobe.ayv.collectionview.drawer.DrawerView;
import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.collectionview.gesture.DpsGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.collectionview.view.CollectionDrawerLayout;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.library.settings.SettingsActivity;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.placeholder.TestActivity;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.transition.SimpleTransitionListener;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.DpsActivity;
import com.adobe.ayv.utils.PerformanceLogger;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public class CollectionActivity extends DpsActivity {

    /**
     * These fields are filled by the application graph in the constructor. They are
     * package-private so the injection adapter in this package can assign them.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject DpsGestureListener _gestureListener;
    @Inject ViewFactory _viewFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ReferralMetrics _referralMetrics;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject AuthenticationModel _authenticationModel;

    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _contentView = null;
    private CollectionFragment _fragment = null;
    /**
     * The last context passed to setCollectionContext. It is kept so that a DrawerView found
     * later, in onResume, receives it too.
     */
    private CollectionContext _collectionContext;
    private DrawerView _drawerView;
    private HudViewController _hudController;
    private TextView _previewModeLabel;
    /**
     * Set by onDown when that touch hid the HUD, so the single tap that follows does not toggle it
     * straight back on.
     */
    private boolean _hudAlreadyHidden = false;
    /**
     * Only ever set below API 21; see onSupportActionModeStarted.
     */
    private boolean _isSupportActionModeActive = false;
    private ActionMode _actionMode = null;

    /**
     * Set in onCreateOptionsMenu. While it is null, updateRefreshButton does nothing.
     */
    private Menu _menu;

    /**
     * Both listeners re-run updateRefreshButton when accessibility or touch exploration changes
     * state. They are registered in onCreateOptionsMenu and removed in onDestroy.
     */
    private AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener =
            new AccessibilityManager.AccessibilityStateChangeListener() {
                @Override
                public void onAccessibilityStateChanged(boolean b) {
                    updateRefreshButton();
                }
            };
    private AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationStateChangeListener =
            new AccessibilityManager.TouchExplorationStateChangeListener() {
                @Override
                public void onTouchExplorationStateChanged(boolean b) {
                    updateRefreshButton();
                }
            };

    public CollectionActivity() {
        super();
        
        // Injection runs in the constructor, so every @Inject field is set before any lifecycle
        // callback reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content transitions must be requested before content is added to the window, so this
        // call precedes super.onCreate and setContentView. navigateTo's shared-element moves
        // depend on it.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);

        //Defensive code for handling the case where the app launcher and the app
        //start to instantiate 2 instances of this activity.
        if (!isTaskRoot()) {
            // A launcher MAIN intent that arrives in a task which already has a root finishes this
            // copy and returns before any views, HUD or fragment are built.
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
        }

        _deviceUtils.setOrientationFromAppSettings(this);
        // The HUD controller is created first because the drawer toggle and the fragment both use
        // it.
        _hudController = _controllerFactory.createHudViewController(this);

        // Switch to the multimedia volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The container is also the drawer layout that ActionBarDrawerToggle drives and that
        // closeDrawer/closeDrawers act on.
        _contentView = _viewFactory.createCollectionViewContainer(this);
        setContentView(_contentView);

        _drawerToggle = new ActionBarDrawerToggle(this, _contentView, R.string.cd_open_nav, R.string.cd_close_nav) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Any positive offset, even a drawer only slightly pulled out, keeps the HUD
                // locked visible. Only an offset of 0, meaning fully closed, unlocks it.
                if (slideOffset > 0) {
                    _hudController.lockShown();
                } else {
                    _hudController.unlock();
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                _hudController.lockShown();
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                _hudController.unlock();
            }
        };
        _contentView.setDrawerListener(_drawerToggle);
        
        // Reads the start point from the launch intent so the drawer indicator is set before the
        // fragment exists. A nested (non-top-level) element turns the drawer icon off.
        LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(getIntent());
        CollectionElement collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(loadAt);
        updateDrawerToggle(collectionElement);

        // The tag passed here is the same key onSaveInstanceState stores the fragment under, and
        // savedInstanceState is passed along with it.
        _fragment = _viewFactory.createCollectionFragment(this, _hudController, savedInstanceState, "fragment_tag");

        // Matches the indicator to the drawer's current open or closed state.
        _drawerToggle.syncState();
    }
    
    /**
     * A null element counts as top level and keeps the drawer indicator on. For example, opening a
     * nested collection turns the indicator off, and the home item then goes back through
     * onBackPressed in onOptionsItemSelected.
     */
    private void updateDrawerToggle(CollectionElement collectionElement) {
        if (collectionElement != null && !collectionElement.isTopLevelCollection()) {
            _drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            _drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_fragment != null) {
            // Uses the same "fragment_tag" key that onCreate hands to the view factory.
            getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer view is looked up again on each resume and re-initialised. A context that
        // arrived through setCollectionContext before the view was found is applied here.
        _drawerView = (DrawerView) findViewById(R.id.drawer_view);
        if (_drawerView != null) {
            _drawerView.init();

            if (_collectionContext != null) {
                _drawerView.setCollectionContext(_collectionContext);
            }
        }

        _previewModeLabel = (TextView) findViewById(R.id.preview_mode_label);
        if (null != _previewModeLabel) {
            if (_settingsService.isPreview()) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _previewModeLabel.getLayoutParams();
                // Moves the label above the soft navigation bar by adding the bar's height to the
                // current bottom margin. For example, a 16 px margin plus a 48 px bar gives 64 px.
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin + _deviceUtils.getSoftNavigationBarHeight());
                _previewModeLabel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the label but keeps its layout space.
                _previewModeLabel.setVisibility(View.INVISIBLE);
            }
        }

        // The gesture listener is re-pointed at the decor view and given a new external listener
        // on every resume.
        _gestureListener.setRoot(getWindow().getDecorView());
        _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                boolean consumed;

                // The flag is reset on every down event, so only the current touch sequence
                // counts. A down event while the HUD is showing hides the HUD and is consumed.
                _hudAlreadyHidden = false;
                if (null != _hudController && _hudController.isVisible()) {
                    _hudController.hide();
                    _hudAlreadyHidden = true;
                    consumed = true;
                } else {
                    consumed = false;
                }

                return consumed;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean consumed = false;

                // A confirmed tap first dismisses the soft keyboard and clears focus from any
                // focused view, then handles the HUD.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    currentFocus.clearFocus();
                }

                // Toggle the HUD unless the down event of this tap already hid it
                if (null != _hudController && !_hudAlreadyHidden) {
                    toggleHud();
                    consumed = true;
                }

                return consumed;
            }

        });

        //Show the HUD on activity resumed to display useful information to the user.
        _hudController.show();
        _hudController.hideDelayed();

    }

    /**
     * A collection pick is posted to run later through _threadUtils, while the drawer is closed
     * right after the switch. Settings, test and sign-in picks act at once. Unknown types return
     * early and leave the drawer open.
     */
    public void onDrawerItemSelected(DrawerMenuItem menuItem) {
        switch (menuItem.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = (CollectionElement) menuItem.extra;
                _threadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CollectionContext collectionContext = _fragment.getCollectionContext();
                        // If the fragment has no context loaded yet, the pick is dropped.
                        if (collectionContext == null) {
                            return;
                        }
                        // If the displayed collection differs from the collection listed in the
                        // drawer, navigation restarts from the drawer's top-level element. Its
                        // scroll position is set to the picked item's name, and the activity is
                        // relaunched with a LOAD_VIA_TOP_LEVEL_CONTENT LoadAt and a flushed back
                        // stack.
                        if (!collectionContext.getCollection().equals(collectionContext.getDrawerCollection())) {
                            //If the currently displayed collection is not the same collection shown in the drawer,
                            //we have to re-base the path
                            CollectionElement topLevelElement = collectionContext.getDrawerCollectionElement();
                            topLevelElement.setScrollPosition(
                                    new CollectionScrollPosition(navTo.getContentElement().getName()),
                                    new NavigationController.ScrollDescriptor(this, false),
                                    false
                            );
                            // Persisted before navigateTo relaunches the activity, so the stored
                            // element already carries the new position.
                            topLevelElement.backgroundPersist();

                            //Navigate from there
                            LoadAt loadAt = new LoadAt(
                                    LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                                    topLevelElement.getId(),
                                    null,
                                    null,
                                    null,
                                    collectionContext.getPublication().getId(),
                                    collectionContext.getDrawerCollectionElement().getId(),
                                    collectionContext.getDrawerCollection().getId(),
                                    null
                            );

                            navigateTo(loadAt, null, true);
                        } else {
                            // Same collection: navigate in place, animating only when the
                            // publication's top-level collection has horizontal navigation
                            // enabled. Then clear the back stack so back does not return to the
                            // previous item.
                            NavigationController navController = _fragment.getCollectionContext().getNavigationController();
                            boolean animate = ((Collection) MainApplication.getPublication().getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
                            navController.navTo(navTo, animate);
                            navController.clearBackStack();
                        }
                    }
                }, 155L, false);
                break;
            case SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case TEST_ACTIVITY:
                // The intent's context is the application's current activity, not this instance.
                Intent testIntent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                startActivity(testIntent);
                break;
            case SIGN_IN:
                // Works as a toggle: a signed-in user is signed out, and otherwise the sign-in
                // dialog is shown.
                if (_authenticationModel.isSignedIn()) {
                    _authenticationModel.signOut();
                } else {
                    AuthenticationFragment.showAuthenticationDialog(this);
                }
                break;
            default:
                return;
        }
        _contentView.closeDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch that reaches the activity is passed to the gesture detector, and its
        // consumed result is returned unchanged.
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shared renderer and bitmap resources are released only when the activity is really
        // finishing, not when it is being recreated.
        if (isFinishing()) {
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
        }
        if (_hudController != null) {
            _hudController.onDestroy();
        }
        // Removes the listeners that onCreateOptionsMenu registered.
        _deviceUtils.getAccessibilityManager().removeTouchExplorationStateChangeListener
                (_touchExplorationStateChangeListener);
        _deviceUtils.getAccessibilityManager().removeAccessibilityStateChangeListener
                (_accessibilityStateChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        // The menu is kept so updateRefreshButton can reach it later from the accessibility
        // listeners.
        this._menu = menu;
        _hudController.setActionBarMenu(menu);
        menu.findItem(2131624092).setVisible(false);
        // The refresh item is visible only while TalkBack is enabled.
        updateRefreshButton();

        AccessibilityManager am = _deviceUtils.getAccessibilityManager();
        // A null manager skips registration. The listeners are added each time the menu is
        // created.
        if (am != null) {
            am.addTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
            am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The fragment gets the item first, then the drawer toggle. Only an item that both leave
        // unhandled reaches the switch. A null fragment is skipped in the first check.
        if ((_fragment == null || !_fragment.onOptionsItemSelected(item)) && !_drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                // Ids 1 to 4 control PerformanceLogger: turn logging on, turn it off, write the
                // metrics file, delete the metrics file.
                case 1:
                    PerformanceLogger.isPerformanceLogEnabled = true;
                    break;
                case 2:
                    PerformanceLogger.isPerformanceLogEnabled = false;
                    break;
                case 3:
                    PerformanceLogger.writePerformanceMetricToFile();
                    break;
                case 4:
                    PerformanceLogger.deletePerformanceMetricFile();
                    break;
                // Up records an UP referral for the focused element, then goes back the same way
                // as the back button.
                case android.R.id.home:
                    CollectionContext context = _fragment.getCollectionContext();
                    if (context != null) {
                        _referralMetrics.setMetrics(context.getCollectionElementInFocus(),
                                ReferralMetrics.GestureType.UP);
                    }
                    onBackPressed();
                    break;
                case R.id.menu_item_refresh:
                    refreshCollection();
                    break;
                default:
                    // Ids not handled here go to the superclass, and its result is returned.
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs the call with the class name and the hex identity hash. The new intent is
        // neither stored nor read.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onConfigurationChanged(newConfig);
        // Forwards the change so the drawer toggle can update for the new configuration.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // navigateTo's enter move hides the fragment's transition view when it ends. It is made
        // visible again so the return transition has a view to animate.
        if (_fragment != null && _fragment.getTransitionView() != null) {
            // make sure the view is visible before navigating back
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        // Open drawers are closed before the back stack is popped.
        _contentView.closeDrawers();
        // Popping the back stack restores the previous fragment. _fragment is therefore re-read by
        // tag, and the drawer indicator and the HUD title are updated for that collection.
        super.onBackPressed();
        _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");

        if (null != _fragment && null != _fragment.getCollectionContext()) {
            updateDrawerToggle(_fragment.getCollectionContext().getCollectionElement());
            CollectionElement focus = _fragment.getCollectionContext().getCollectionElementInFocus();
            if (focus != null) {
                _hudController.setFocusContent(focus, focus.getContentElement());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first logs a BACK referral for the focused element, then is offered to the
        // navigation controller. If the controller handles it, the key is consumed here and the
        // default back handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CollectionContext context = _fragment.getCollectionContext();
            if (context != null) {
                _referralMetrics.setMetrics(context.getCollectionElementInFocus(),
                        ReferralMetrics.GestureType.BACK);
                if (context.getNavigationController() != null &&
                        context.getNavigationController().handleBackNavigation()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Populates the accessibility event only on the first activity launch.
     *
     * @param event to populate
     * @return true if the event was suppressed, otherwise the result of the default handling
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean result;
        // The flag lives on MainApplication, so the first event from any instance clears it for
        // all later ones.
        if (MainApplication.getIsFirstActivityLaunch()) {
            MainApplication.setIsFirstActivityLaunch(false);
            result = super.dispatchPopulateAccessibilityEvent(event);
        } else {
            // skip populating the event after the first launch
            result = true;
        }
        return result;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu and the refresh item exists.
     */
    private void updateRefreshButton() {
        if (_menu != null) {
            MenuItem refreshButton = _menu.findItem(R.id.menu_item_refresh);
            if (refreshButton != null) {
                if (_deviceUtils.isTalkbackEnabled()) {
                    refreshButton.setVisible(true);
                } else {
                    refreshButton.setVisible(false);
                }
            }
        }
    }

    /**
     * Only a Collection in focus is refreshed. checkForUpdate runs on the background executor and
     * is skipped for shell content.
     */
    private void refreshCollection() {
        ContentElement contentElement = null;
        if (getCollectionElementInFocus() != null) {
            contentElement = getCollectionElementInFocus().getContentElement();
        }

        if (contentElement instanceof Collection) {
            final ContentElement content = contentElement;
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!content.isShell()) {
                        content.checkForUpdate();
                    }
                }
            });
        }
    }

    /**
     * Returns the element at the scroll position's focus index, which must lie in 0 to size-1 of
     * the viewable elements. For example, index 3 with 3 elements returns null. A missing
     * CollectionContext also yields null.
     */
    private CollectionElement getCollectionElementInFocus() {
        if (_fragment.getCollectionContext() != null) {
            final CollectionScrollPosition position = _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition();
            List<CollectionElement> collectionElements = position.getViewableElements();
            if (position.getFocusIndex() >= 0 && position.getFocusIndex() < collectionElements.size()) {
                return collectionElements.get(position.getFocusIndex());
            }
        }
        return null;
    }

    public HudViewController getHudViewController() {
        return _hudController;
    }

    /**
     * Stores the context for a drawer view found later in onResume, updates the current drawer
     * view, and resets the drawer indicator for the context's element.
     */
    public void setCollectionContext(CollectionContext context) {
        this._collectionContext = context;
        if (_drawerView != null) {
            _drawerView.setCollectionContext(context);
        }

        updateDrawerToggle(context.getCollectionElement());
    }

    /**
     * navigate to a different collection element
     *
     * @param loadAt        loadAt object
     * @param sharedElement view element shared between parent and child fragment
     */
    public void navigateTo(LoadAt loadAt, View sharedElement) {
        // Keeps the back stack, so the new collection is pushed on top of the current one.
        navigateTo(loadAt, sharedElement, false);
    }

    /**
     * Navigate to a different collection element
     *
     * @param loadAt          loadAt object
     * @param sharedElement   view element shared between parent and child fragment
     * @param flushBackStack  flush back stack when navigating
     */
    @SuppressLint("NewApi")
    public void navigateTo(LoadAt loadAt, View sharedElement, boolean flushBackStack) {
        // There are two paths. With flushBackStack, this activity is relaunched carrying loadAt as
        // the "load_at" extra. Otherwise a new CollectionFragment replaces the one in
        // R.id.loading_fragment and is pushed on the back stack.
        final FragmentManager manager = getSupportFragmentManager();
        if (flushBackStack) {
            Intent intent = new Intent(CollectionActivity.this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            // NEW_TASK with CLEAR_TASK drops every activity in the task, this one included.
            // NO_ANIMATION together with overridePendingTransition(0, 0) keeps the swap free of
            // window animations.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            // A shared element moves only out of a fragment that this replace takes out.
            if (manager.findFragmentById(R.id.loading_fragment) == null) {
                sharedElement = null;
            }
            final FragmentTransaction transaction = manager.beginTransaction();

            //Add transitions for Android L
            final TransitionInflater inflator = TransitionInflater.from(this);
            Transition trans = null;
            // The exit and reenter fades go on the outgoing fragment before _fragment is
            // reassigned below. The same move transition later becomes the new fragment's
            // shared-element enter transition. For example, a 300 ms move delays the exit fade by
            // 300 ms.
            if ((null != inflator) && (Build.VERSION.SDK_INT >= 21)) {
                //Add move animation between source and destination layouts
                trans = inflator.inflateTransition(android.R.transition.move);

                //Delay the exiting fragment's fade until the move has run
                Fade exit = new Fade();
                exit.setStartDelay(trans.getDuration());
                _fragment.setExitTransition(exit);

                Fade reenter = new Fade();
                _fragment.setReenterTransition(reenter);
            }

            // From here on, _fragment is the incoming fragment. The listeners below read _fragment
            // when they fire, so they act on whichever fragment is current at that moment.
            _fragment = new CollectionFragment();

            //Add transitions for Android L
            final View sharedElementFinal = sharedElement; //sharedElement must be declared final to be referenced below
            // When the enter move ends, the new fragment's transition view is hidden on the UI
            // thread. When the return move ends, the source card's transition view is hidden.
            if ((null != inflator) && (Build.VERSION.SDK_INT >= 21)) {
                _fragment.setSharedElementEnterTransition(trans);

                Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
                _fragment.setSharedElementReturnTransition(sharedReturn);

                //Transition listeners
                trans.addListener(new SimpleTransitionListener() {
                    @Override
                    public void onTransitionEnd(Transition transition) {

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _fragment.hideTransitionView();
                            }
                        });
                    }

                });

                sharedReturn.addListener(new SimpleTransitionListener() {
                    @Override
                    public void onTransitionEnd(final Transition transition) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((CardView) sharedElementFinal).hideTransitionView();
                            }
                        });
                    }
                });
            }

            // A null loadAt leaves the fragment without arguments.
            if (null != loadAt) {
                Bundle arguments = new Bundle();
                arguments.putSerializable("load_at", loadAt);
                _fragment.setArguments(arguments);
            }

            // The new fragment takes the card's transition name, and the card's view is registered
            // under that name. This lets the framework pair it with the view that has the same
            // name in the incoming layout.
            if ((null != sharedElement) && (Build.VERSION.SDK_INT >= 21)) {
                View transitionView = ((CardView) sharedElement).getTransitionView();

                _fragment.setTransitionName(transitionView.getTransitionName());
                transaction.addSharedElement(transitionView, transitionView.getTransitionName());
            }

            // Pushing onto the back stack lets onBackPressed pop back to the outgoing fragment and
            // find it again by the same tag.
            transaction.addToBackStack(null);
            transaction.replace(R.id.loading_fragment, _fragment, "fragment_tag");
            transaction.commit();
        }
    }

    /**
     * show hide hud
     */
    public void toggleHud() {
        // Does nothing before onCreate has created the controller.
        if (null != _hudController) {
            _hudController.toggle();
        }
    }

    /**
     * Tells whether the support action mode is tracked by this activity,
     * which only happens below Android 5.0.
     *
     * @return True if support action mode active
     */
    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    /**
     * Below API 21 only, a scroll handler is attached and the mode is kept, so moving the focus
     * finishes the contextual action bar. On every version the HUD stays locked visible until the
     * mode finishes.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

        // Workaround for versions below Android 5.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                // If _fragment is null, don't do anything.
                && null != _fragment) {

            final CollectionContext collectionContext = _fragment.getCollectionContext();
            if (null != collectionContext) {
                // Hook to be notified when the collection has scrolled, to be able to dismiss the CAB
                collectionContext.getScrollPositionManager().getPositionChangedSignal().add(
                        _collectionScrollPositionChangeHandler);
            }
            // Used to be able to dismiss the CAB
            _actionMode = mode;
            _isSupportActionModeActive = true;
        }

        // Prevent the HUD from hiding while the action mode is shown
        _hudController.lockShown();

        // Notify the activity
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Reverses onSupportActionModeStarted: below API 21 the scroll handler is removed and the flag
     * cleared, and on every version the HUD is unlocked.
     */
    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

        // Workaround for versions below Android 5.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
               && null != _fragment) { // See comment above

            final CollectionContext collectionContext = _fragment.getCollectionContext();
            if (null != collectionContext) {
                // Not anymore needed. Remove
                collectionContext.getScrollPositionManager()
                        .getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
            }
            _isSupportActionModeActive = false;
        }

        // Unlock the HUD
        _hudController.unlock();

        super.onSupportActionModeFinished(mode);
    }

    /**
     * Finishes the kept action mode when a "scrollPosition" change moves the focus index, for
     * example from 2 to 3. A change that keeps the same index, or a change to any other property,
     * is ignored.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> event) {
                    if ("scrollPosition".equals(event.getPropertyName())) {
                        final int newFocusIndex =
                                ((CollectionScrollPosition) event.getNewValue()).getFocusIndex();
                        final int oldFocusIndex =
                                ((CollectionScrollPosition) event.getOldValue()).getFocusIndex();

                        if (newFocusIndex != oldFocusIndex) {
                            // Dismiss our CAB only if the scrollPosition changed
                            if (null != _actionMode) {
                                _actionMode.finish();
                            }
                        }
                    }
                }
            };
}
