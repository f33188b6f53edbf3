package com.adobe.ayv.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Drawer list whose adapter is built once, from the first collection context. The context must be
 * an Activity, because onLayout casts it.
 */
public class DrawerView extends LinearLayout {

    private RecyclerView _list;
    private LinearLayoutManager _layoutManager;

    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject AuthenticationModel _authModel;

    AtomicBoolean _drawerInitialized = new AtomicBoolean(false);

    /**
     * Fields are injected here, so they are set before init, setCollectionContext or onLayout use
     * them.
     */
    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Must run before setCollectionContext and before any layout pass, since both dereference
     * _list and onLayout uses _layoutManager.
     */
    public void init() {
        _list = (RecyclerView) findViewById(R.id.drawer_list);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);
    }

    public void setCollectionContext(CollectionContext context) {

        // set adapter only once
        if (!_drawerInitialized.getAndSet(true)) {
            // Later calls are ignored, so a second context never replaces the adapter built from
            // the first.
            DrawerAdapter adapter = new DrawerAdapter(context.getDrawerCollectionElement(), _threadUtils,
                    _signalFactory, context, _authModel, _settingsService, _executor);
            _list.setAdapter(adapter);
        }
    }

    /************************* Layout logic *************************/

    /**
     * Lays out the <code>DrawerView</code> below the status and action bar and keeps the
     * selected item visible.
     *
     * @param changed whether the size or position changed
     * @param left left position
     * @param top top position
     * @param right right position
     * @param bottom bottom position
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // pad below the status and action bar and, unless the navigation bar is right of the content,
        // above the soft navigation bar
        setPadding(0, _deviceUtils.getStatusBarHeight() + _deviceUtils.getActionBarHeight((Activity) getContext()), 0, _deviceUtils.isNavigationBarRightOfContent() ? 0 : _deviceUtils.getSoftNavigationBarHeight());

        super.onLayout(changed, left, top, right, bottom);

        // ensure selection is always visible
        if (getDrawerAdapter() != null) {

            int selectedIndex = getDrawerAdapter().getSelectedIndex();
            boolean showSelectedIndex = false;

            // -1 means no selection. Example: if items 3 to 8 are fully visible, selection 10
            // scrolls to 10. If nothing is fully visible, the last position is -1, so any
            // selection scrolls.
            if(selectedIndex != -1
               && (selectedIndex < _layoutManager.findFirstCompletelyVisibleItemPosition()
               || selectedIndex > _layoutManager.findLastCompletelyVisibleItemPosition())) {
                showSelectedIndex = true;
            }

            if(showSelectedIndex) {
                // scroll to selected item
                _layoutManager.scrollToPosition(selectedIndex);
            }

        }

    }

    /************************* Getter / Setter *************************/

    public DrawerAdapter getDrawerAdapter() {
        return (DrawerAdapter) _list.getAdapter();
    }
}
