package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.collectionview.drawer.DrawerAdapter;
import com.adobe.ayv.collectionview.drawer.DrawerView;

public class CollectionDrawerLayout extends DrawerLayout {

    // Overrides onTouchEvent and onInterceptTouchEvent in order to change the following behaviour:
    //  1) enable the side drawer to be opened with a swipe starting left of SWIPE_OPEN_THRESHOLD
    //  2) let the drawer consume the whole gesture while it is visible

    public static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources()
                                                                                            .getDimension(R.dimen.drawer_width_tablet));

    private boolean _forceConsumeGesture = false;


    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        // Refreshes the drawer adapter after opening. A missing drawer view or adapter is ignored.
        DrawerView drawerView = (DrawerView)findViewById(R.id.drawer_view);

        if (drawerView != null) {
            DrawerAdapter adapter = drawerView.getDrawerAdapter();
            if (adapter != null) {
                adapter.updateIfNeeded();
            }
        }
    }

    // override event handlers to allow for side drawer to be opened by dragging from near the left edge,
    // in case that the drawer is currently hidden (see comment near the top of this class)
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        boolean result = false;

        // Raw X is measured from the screen edge, not from this view. A down event left of the
        // threshold claims the whole gesture for the drawer even while it is closed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD)
        {
            _forceConsumeGesture = true;
        }

        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT))
        {
            // Every event up to ACTION_UP or ACTION_CANCEL is passed to DrawerLayout and reported
            // as consumed. The terminating event resets the flag.
            if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL)
            {
                _forceConsumeGesture = true;
            }
            else
            {
                _forceConsumeGesture = false;
            }

            super.onTouchEvent(event);
            result = true;
        }

        return result;
    }


    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event)
    {
        // While the drawer is hidden, children keep their events and nothing is intercepted.
        return isDrawerVisible(Gravity.LEFT) && super.onInterceptTouchEvent(event);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are forced to EXACTLY with the size unchanged, because DrawerLayout rejects
        // any other mode.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
