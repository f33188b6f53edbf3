/*
 * Builds the controllers and helper objects of the collection view and passes each the shared
 * services it needs, so callers supply only the per-screen objects. The services arrive by field
 * injection after the empty constructor runs, so the create methods must only be called once
 * injection has finished; before that they would pass nulls on. createEntityViewController picks
 * the controller class from the runtime type of the element's content, and
 * createArticleContentViewController picks from ArticleViewUtils' HTML check.
 * createCollectionContext hands this factory to the new context, so code that holds the context
 * can make further controllers with the same services.
 */
package com.adobe.ayv.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.BannerEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.collectionview.paywall.MeteringDwellManager;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.overlays.binding.OverlayBindingActionService;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.article.ApplicationDownloadManager;
import com.adobe.ayv.operation.article.CollectionDownloadManager;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per object graph, so every caller shares the same service objects held below.
 */
@Singleton
public class ViewControllerFactory
{
    /**
     * Package-visible so the injection adapter in the same package can assign them; each is null
     * until injection runs.
     */
    @Inject SignalFactory _signalFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject DeviceUtils _deviceUtils;
    @Inject ViewFactory _viewFactory;
    @Inject NetworkUtils _networkUtils;

    @Inject ActivityLifecycleService _activityLifecycleService;

    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject ReferralMetrics _referralMetrics;

    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;

    @Inject
    public ViewControllerFactory() {
    }

    /**
     * distanceFromFocusElement, entityInitiallyVisibleToUser and preventNewDownloads are passed
     * through unchanged to whichever controller is built; this method does not read them itself.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext ctx,
                                                                   CollectionElement collectionElement,
                                                                   int distanceFromFocusElement,
                                                                   boolean entityInitiallyVisibleToUser,
                                                                   boolean preventNewDownloads) {
        // If the element has no content element, neither instanceof test matches, and the throw in
        // the else branch calls getClass() on null, so a NullPointerException is raised instead of
        // the IllegalArgumentException.
        final ContentElement<?> contentElement = collectionElement.getContentElement();
        // Article content gets an ArticleViewController, which receives the content already cast
        // to Article, along with the view factory, executor, thread and device utilities, signal
        // factory and ArticleViewUtils.
        if (contentElement instanceof Article) {
            return new ArticleViewController(
                    ctx,
                    collectionElement,
                    (Article) contentElement,
                    distanceFromFocusElement,
                    entityInitiallyVisibleToUser,
                    preventNewDownloads,
                    _viewFactory,
                    _executor,
                    _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
        } else if (contentElement instanceof Collection) {
            // Collection content gets a BrowseViewController, which is not handed the cast content
            // but does get the settings, network and analytics services that the article branch
            // does not.
            return new BrowseViewController(
                    ctx,
                    collectionElement,
                    distanceFromFocusElement,
                    entityInitiallyVisibleToUser,
                    preventNewDownloads,
                    _threadUtils,
                    _executor,
                    _settingsService,
                    _deviceUtils,
                    _viewFactory,
                    _networkUtils,
                    _collectionEvents,
                    _articleEvents, _bannerEvents, _signalFactory);
        } else {
            // The message ends with the simple class name, without package, of the unmatched
            // content element.
            throw new IllegalArgumentException("Unhandled collection element type: " + contentElement.getClass().getSimpleName());
        }
    }

    /**
     * entityInitiallyVisibleToUser only reaches the fixed-layout controller; the HTML controller
     * is built without it.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext ctx,
                                                                                   CollectionElement collectionElement,
                                                                                   int distanceFromFocusElement,
                                                                                   boolean entityInitiallyVisibleToUser) {
        // The HTML-or-not decision is left wholly to ArticleViewUtils.isHtmlArticle on the
        // element's content; every article it rejects gets the fixed-layout controller.
        if (_articleViewUtils.isHtmlArticle(collectionElement.getContentElement())) {
            return new HtmlArticleContentViewController(ctx, collectionElement, distanceFromFocusElement,
                    _signalFactory, _collectionEvents, _articleEvents);
        } else {
            return new FixedLayoutArticleContentViewController(ctx, collectionElement, distanceFromFocusElement,
                    entityInitiallyVisibleToUser, _signalFactory, _collectionEvents, _articleEvents);
        }
    }

    public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity,
                                                                   HudViewController hudViewController,
                                                                   CollectionFragment fragment,
                                                                   LoadAt loadAt) {
        // Built only from the caller's arguments; none of the injected services are passed.
        return new CollectionViewController(collectionActivity, hudViewController, fragment, loadAt);
    }

    public HudViewController createHudViewController(AppCompatActivity activity) {
        // Takes any AppCompatActivity, not only a CollectionActivity, and is the only create
        // method here that passes the referral metrics, entitlement and authentication services.
        return new HudViewController(activity, _threadUtils, _deviceUtils, _referralMetrics, _executor,
                _networkUtils, _entitlementService, _authenticationModel);
    }

    public CollectionContext createCollectionContext(CollectionActivity collectionActivity,
                                                     HudViewController hudViewController,
                                                     CollectionElement collectionElement,
                                                     Collection collection,
                                                     Publication publication,
                                                     CollectionElement drawerCollectionElement,
                                                     Collection drawerCollection,
                                                     CollectionFragment fragment,
                                                     Executor executor,
                                                     ApplicationDownloadManager applicationDownloadManager) {
        // The executor used here is the one the caller passes, not the injected _executor; this
        // factory is passed last so the context can create controllers later.
        return new CollectionContext(collectionActivity, hudViewController,
                collectionElement, collection,
                publication, drawerCollectionElement, drawerCollection,
                fragment, executor, applicationDownloadManager, this);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment) {
        // Shares the injected background executor with the controllers built above.
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(CollectionElement collectionElement,
                                                                     Collection collection,
                                                                     CollectionScrollPositionManager collectionScrollPositionManager) {
        // Built only from the caller's arguments, so the caller must create the scroll position
        // manager first, for example with createCollectionScrollPositionManager.
        return new CollectionDownloadManager(collectionElement, collection, collectionScrollPositionManager);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext ctx,
                                                           CollectionFragment fragment,
                                                           CollectionScrollPositionManager scrollPositionManager) {
        return new MeteringDwellManager(ctx, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement collectionElement,
                                                                                Collection collection) {
        // Gets the shared signal factory in addition to the caller's element and collection.
        return new CollectionScrollPositionManager(collectionElement, collection, _signalFactory);
    }
}
