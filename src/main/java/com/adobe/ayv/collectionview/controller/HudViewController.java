/*
 * Keeps the support action bar and, when immersive mode is enabled, the system bars shown or
 * hidden together, tracking this in _visible and _locked. show, hide and toggle act at once, while
 * hideDelayed posts _hideRunnable on the UI thread. show, hide and lockShown each remove that
 * pending post first, so the latest request wins. updateTitle rebuilds the title and offline
 * subtitle on the UI thread after the focus, collection context or network state changes, and
 * those changes may come from other threads. onDestroy must be called to drop queued runnables and
 * the network handler registered in the constructor.
 */
package com.adobe.ayv.collectionview.controller;

import android.content.pm.ApplicationInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;

import com.adobe.ayv.R;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

/**
 * The heads-up display: the support action bar (and, where immersive mode is available, the
 * system bars) over the collection view. It shows the focused element's title and, while the
 * device is offline, an offline note. It hides after a delay unless locked shown, which the
 * drawer and action modes do.
 */
public class HudViewController {
    /** How long hideDelayed waits. */
    static final long HIDE_DELAY_MS = 3000;

    /**
     * hide sets all six flags to hide the status and navigation bars and lay content out behind
     * them. show clears them all but puts LAYOUT_STABLE back.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final AppCompatActivity _activity;
    private final ThreadUtils _threadUtils;
    private final DeviceUtils _deviceUtils;
    private final NetworkUtils _networkUtils;

    private CollectionContext _context = null;
    private ContentElement _focusContent = null;
    /**
     * Starts true, so the first toggle hides; it is the only record toggle consults, not the
     * action bar's own state.
     */
    private boolean _visible = true;
    /**
     * While true, hide returns before changing anything, which also turns a delayed hide that is
     * already queued into a no-op.
     */
    private boolean _locked = false;

    /**
     * A single instance, so removeUiThreadRunnable in show, hide, lockShown and onDestroy can
     * cancel the exact post made by hideDelayed.
     */
    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Shared so repeated title requests use one runnable and onDestroy can remove one that is
     * still queued.
     */
    private final Runnable _updateTitleRunnable = new Runnable() {
        @Override
        public void run() {
            updateTitle();
        }
    };

    /**
     * The signal may dispatch on any thread, so the handler moves to the UI thread before the
     * action bar is touched to add or drop the offline subtitle.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> change) {
            _threadUtils.runOnUiThread(_updateTitleRunnable);
        }
    };

    public HudViewController(AppCompatActivity activity, ThreadUtils threadUtils, DeviceUtils deviceUtils,
                             ReferralMetrics referralMetrics, BackgroundExecutor executor, NetworkUtils networkUtils,
                             EntitlementService entitlementService, AuthenticationModel authenticationModel) {
        _activity = activity;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;

        // The handler stays registered until onDestroy removes this same instance.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }

    public boolean isVisible() {
        return _visible;
    }

    public void show() {
        // Cancels a queued delayed hide, so the HUD does not vanish right after being shown.
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        _visible = true;
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        if (_deviceUtils.isImmersiveModeEnabled()) {
            View decor = _activity.getWindow().getDecorView();
            // & binds tighter than |, so all six immersive bits are cleared first and then
            // LAYOUT_STABLE is set again. For example, with all six set, only LAYOUT_STABLE of
            // them remains, and unrelated visibility bits are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~IMMERSIVE_FLAGS | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Refreshes the title directly, so show must run on the UI thread like the view calls
        // above it.
        updateTitle();
    }

    /**
     * Does nothing while locked shown.
     */
    public void hide() {
        // Cancels before the lock check, so even a locked HUD drops its queued hide.
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        if (_locked) {
            return;
        }
        _visible = false;
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (_deviceUtils.isImmersiveModeEnabled()) {
            View decor = _activity.getWindow().getDecorView();
            // ORs in the flags, leaving the other visibility bits as they were.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | IMMERSIVE_FLAGS);
        }
    }

    /**
     * Hides after HIDE_DELAY_MS; a later show, hide or lock cancels it.
     */
    public void hideDelayed() {
        _threadUtils.postOnUiThread(_hideRunnable, HIDE_DELAY_MS, true);
    }

    public void toggle() {
        // While locked and visible this calls hide, which returns early, so toggle then changes
        // nothing.
        if (_visible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Shows the HUD and keeps it shown until unlock.
     */
    public void lockShown() {
        _locked = true;
        // When the HUD is already visible, show is skipped but a queued hide is still removed.
        if (!_visible) {
            show();
        } else {
            _threadUtils.removeUiThreadRunnable(_hideRunnable);
        }
    }

    /**
     * Lets the HUD hide again; it stays as it is until the next hide.
     */
    public void unlock() {
        // Neither hides nor schedules a hide; a caller that wants the HUD gone calls hide or
        // hideDelayed afterwards.
        _locked = false;
    }

    public void onDestroy() {
        // Removes both runnables, so neither touches the activity's action bar after destruction.
        _threadUtils.removeUiThreadRunnable(_hideRunnable);
        _threadUtils.removeUiThreadRunnable(_updateTitleRunnable);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
    }

    /**
     * In a debuggable build the options menu gets the performance log items that CollectionActivity
     * handles (ids 1 to 4).
     */
    public void setActionBarMenu(Menu menu) {
        // The findItem(1) check stops items being added twice when this runs again on the same
        // menu. CATEGORY_SECONDARY is passed as the order argument.
        if ((_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && menu.findItem(1) == null) {
            menu.add(Menu.NONE, 1, Menu.CATEGORY_SECONDARY, R.string.hud_performance_log_enable);
            menu.add(Menu.NONE, 2, Menu.CATEGORY_SECONDARY, R.string.hud_performance_log_disable);
            menu.add(Menu.NONE, 3, Menu.CATEGORY_SECONDARY, R.string.hud_performance_log_write);
            menu.add(Menu.NONE, 4, Menu.CATEGORY_SECONDARY, R.string.hud_performance_log_delete);
        }
    }

    /**
     * The element in focus, whose title the HUD shows. May be called from any thread.
     */
    public void setFocusContent(CollectionElement collectionElement, ContentElement contentElement) {
        // The field is written on the caller's thread and read by updateTitle on the UI thread. A
        // null content makes the title fall back to the collection's.
        _focusContent = contentElement;
        _threadUtils.runOnUiThread(_updateTitleRunnable);
    }

    public void setCollectionContext(CollectionContext context) {
        _context = context;
        _threadUtils.runOnUiThread(_updateTitleRunnable);
    }

    /**
     * Title of the focused content, else of the collection shown; subtitle while offline.
     */
    private void updateTitle() {
        // With no support action bar there is nothing to set, and the offline note is skipped too.
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        String title = null;
        if (_focusContent != null) {
            title = _focusContent.getTitle();
        } else if (_context != null && _context.getCollection() != null) {
            title = _context.getCollection().getTitle();
        }
        // An empty string replaces the previous title when neither the focus nor the collection
        // has one.
        actionBar.setTitle(title != null ? title : "");
        // The network state is read at call time, and a null subtitle removes the offline note
        // once the device is back online.
        actionBar.setSubtitle(_networkUtils.isOnline() ? null : _activity.getString(R.string.hud_offline));
    }
}
