/*
 * Central place where activities obtain the app's custom views and the collection fragment. Most
 * methods inflate a layout resource through the LayoutInflater service and cast the root to the
 * expected view class, so each layout's root element must be that class or a ClassCastException
 * follows. The splash and paywall views get a postConstruct call before being returned, and the
 * paywall also receives the five services injected into this singleton. Fragment creation either
 * restores a saved CollectionFragment from a Bundle or adds a new one to the activity.
 */
package com.adobe.ayv.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.adobe.ayv.R;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.browseview.view.UpdatePill;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.collectionview.controller.HudViewController;
import com.adobe.ayv.collectionview.paywall.PaywallView;
import com.adobe.ayv.collectionview.view.ArticleView;
import com.adobe.ayv.collectionview.view.CollectionDrawerLayout;
import com.adobe.ayv.collectionview.view.CollectionView;
import com.adobe.ayv.collectionview.view.EntityView;
import com.adobe.ayv.collectionview.view.SplashScreenView;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.ScrollView2D;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    @Inject
    EntitlementService _entitlementService;
    @Inject
    AuthenticationModel _authModel;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;

    @Inject
    public ViewFactory() {
    }

    //*******************************************************************************
    //                         Browse
    //*******************************************************************************

    public ScrollView2D createScrollView(Activity activity) {
        // Inflating with a null root attaches the view nowhere and ignores layout parameters
        // declared on the XML root, so the caller must supply parameters when adding it to a
        // parent.
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ScrollView2D scrollView2D = (ScrollView2D) li.inflate(R.layout.scrollview_2d, null);
        return scrollView2D;
    }

    /**
     * Unlike its neighbours, builds the view in code with the activity as Context instead of
     * inflating a layout.
     */
    public ArticleView createArticleView(Activity activity) {
        return new ArticleView(activity);
    }

    public EntityView createBrowseView(Activity activity) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        EntityView browseView = (EntityView) li.inflate(R.layout.browse_view, null);
        return browseView;
    }

    //*******************************************************************************
    //                         SplashScreen
    //*******************************************************************************

    public SplashScreenView createSplashScreenView(Activity activity, ViewGroup container) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Passing the container with attachToRoot false lets the inflater build layout parameters
        // for that parent while leaving the actual add to the caller.
        SplashScreenView splashScreenView = (SplashScreenView) li.inflate(R.layout.splash_screen_layout, container, false);
        // Called once inflation has returned, so the full view hierarchy from the layout already
        // exists when the view sets itself up.
        splashScreenView.postConstruct();
        return splashScreenView;
    }

    //*******************************************************************************
    //                         PaywallView
    //*******************************************************************************

    public PaywallView createPaywallView(Activity activity, ViewGroup container, Collection collection, ContentElement contentElement) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        PaywallView paywallView = (PaywallView) li.inflate(R.layout.paywall_fullscreen_layout, container, false);
        // These five fields are set only by member injection, so a ViewFactory not obtained
        // through the graph would hand the paywall nulls.
        paywallView.postConstruct(collection, contentElement, _entitlementService, _authModel, _threadUtils, _executor, _settingsService);
        return paywallView;
    }

    //*******************************************************************************
    //                         PillView
    //*******************************************************************************
    public UpdatePill createUpdatePill(Activity activity, ViewGroup container) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Same inflation as the splash view but with no postConstruct step; the caller gets a
        // detached pill to add itself.
        UpdatePill pillView = (UpdatePill) li.inflate(R.layout.pill_layout, container, false);
        return pillView;
    }

    //*******************************************************************************
    //                         Container / Container Layout
    //*******************************************************************************

    public CollectionView createCollectionFragmentLayout(Activity activity) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CollectionView collectionViewLayout = (CollectionView) li.inflate(R.layout.activity_layout, null);
        return collectionViewLayout;
    }

    public CollectionDrawerLayout createCollectionViewContainer(Context context) {
        // Takes a plain Context rather than an Activity, so any Context able to supply the
        // inflater service will do.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CollectionDrawerLayout collectionViewContainer = (CollectionDrawerLayout) li.inflate(R.layout.collection_view_container, null);
        return collectionViewContainer;
    }

    /**
     * Example: on first launch savedInstanceState is null, so a new fragment is added; when a
     * Bundle is passed, getFragment looks the fragment up under the key fragmentTag, and if that
     * yields nothing a new fragment is added exactly as on first launch.
     */
    public CollectionFragment createCollectionFragment(FragmentActivity activity, HudViewController hudViewController, Bundle savedInstanceState, String fragmentTag) {
        CollectionFragment collectionFragment = null;

        if (savedInstanceState == null) {
            collectionFragment = addFragment(activity, fragmentTag);
        } else {
            FragmentManager fm = activity.getSupportFragmentManager();
            // getFragment reads the entry named fragmentTag from the Bundle, so the same string
            // must have been used when the fragment reference was stored there.
            collectionFragment = (CollectionFragment)fm.getFragment(savedInstanceState, fragmentTag);
            if (collectionFragment == null)
                collectionFragment = addFragment(activity, fragmentTag);
        }

        return collectionFragment;
    }

    /**
     * commit only schedules the transaction, so the returned fragment is not yet attached when the
     * caller receives it; committing after the activity has saved its state throws
     * IllegalStateException.
     */
    private CollectionFragment addFragment(FragmentActivity activity, String fragmentTag) {
        FragmentManager fm                  = activity.getSupportFragmentManager();
        FragmentTransaction ft              = fm.beginTransaction();
        CollectionFragment collectionFragment   = new CollectionFragment();
        ft.add(R.id.collectionViewLayout, collectionFragment, fragmentTag );
        ft.commit();
        return collectionFragment;
    }
}
