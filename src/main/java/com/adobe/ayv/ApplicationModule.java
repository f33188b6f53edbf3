/*
 * Provides the application-wide objects handed out by the dependency graph. Its annotation also
 * lists every type the graph may member-inject and every class whose static fields it fills. The
 * MainApplication passed to the constructor is the root of most bindings: Application,
 * MainApplication and Context all return it, and the graph and resources bindings ask it for
 * theirs. The singleton methods build shared services once: an OrmLite database helper that is
 * then member-injected, a six-thread scheduled executor, an HTTP client, a JSON factory and a
 * purchasing service chosen by marketplace. The module must be constructed with the application,
 * because the no-argument constructor leaves that field null.
 */
package com.adobe.ayv;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.ayv.analytics.AnalyticsAppEvents;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.BannerEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.analytics.OverlayTracker;
import com.adobe.ayv.analytics.VideoOverlayTracker;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.articlemodel.parser.ArticleManifestXmlReader;
import com.adobe.ayv.articlemodel.parser.ArticleXmlReader;
import com.adobe.ayv.articlemodel.parser.FolioXmlReader;
import com.adobe.ayv.articlemodel.parser.ManifestJsonParser;
import com.adobe.ayv.articlemodel.parser.ManifestJsonReader;
import com.adobe.ayv.auth.AuthProgressDialogFactory;
import com.adobe.ayv.auth.AuthenticationFragment;
import com.adobe.ayv.auth.AuthenticationHandler;
import com.adobe.ayv.auth.AuthenticationHandlerFactory;
import com.adobe.ayv.auth.AuthenticationProvider;
import com.adobe.ayv.browseview.view.BrowseView;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.browseview.view.UpdatePill;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.collectionview.controller.ArticleViewController;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.collectionview.controller.BrowseViewController;
import com.adobe.ayv.collectionview.controller.CollectionViewController;
import com.adobe.ayv.collectionview.controller.CollectionViewUtils;
import com.adobe.ayv.collectionview.controller.FixedLayoutArticleContentViewController;
import com.adobe.ayv.collectionview.controller.HtmlArticleContentViewController;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.collectionview.controller.ViewControllerFactory;
import com.adobe.ayv.collectionview.drawer.DrawerView;
import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.collectionview.gesture.DpsGestureListener;
import com.adobe.ayv.collectionview.model.VideoOverlayViewModel;
import com.adobe.ayv.collectionview.paywall.MeteringDwellManager;
import com.adobe.ayv.collectionview.paywall.PaywallDialogFragment;
import com.adobe.ayv.collectionview.view.InvalidateLifecycleButton;
import com.adobe.ayv.collectionview.view.OperationProgressBar;
import com.adobe.ayv.collectionview.view.OperationProgressWheel;
import com.adobe.ayv.collectionview.view.SplashScreenView;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.AssetView;
import com.adobe.ayv.content.ContentFactory;
import com.adobe.ayv.content.CrossfadeView;
import com.adobe.ayv.content.HtmlAssetView;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.content.ScrollView2D;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.ayv.content.overlays.AnimatorSetFactory;
import com.adobe.ayv.content.overlays.BackgroundAudioService;
import com.adobe.ayv.content.overlays.ButtonOverlayView;
import com.adobe.ayv.content.overlays.CrossfadeOverlayView;
import com.adobe.ayv.content.overlays.CustomVideoControls;
import com.adobe.ayv.content.overlays.CustomVideoView;
import com.adobe.ayv.content.overlays.FullscreenCustomVideoControls;
import com.adobe.ayv.content.overlays.FullscreenVideoActivity;
import com.adobe.ayv.content.overlays.ImageOverlayView;
import com.adobe.ayv.content.overlays.ImagePanOverlayView;
import com.adobe.ayv.content.overlays.ImageSequenceOverlayView;
import com.adobe.ayv.content.overlays.MultiStateOverlayView;
import com.adobe.ayv.content.overlays.ScrollableFrameOverlayView;
import com.adobe.ayv.content.overlays.SlideshowAnimator;
import com.adobe.ayv.content.overlays.VideoOverlayView;
import com.adobe.ayv.content.overlays.binding.BindingsFactory;
import com.adobe.ayv.content.overlays.binding.OverlayActionTasks;
import com.adobe.ayv.content.overlays.binding.OverlayBindingActionService;
import com.adobe.ayv.content.overlays.web.WebOverlayView;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadRunnable;
import com.adobe.ayv.downloadmanager.DpsDownloadRunnableFactory;
import com.adobe.ayv.entitlement.Entitlement;
import com.adobe.ayv.entitlement.EntitlementParser;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.image.BitmapPool;
import com.adobe.ayv.library.settings.SettingsActivity;
import com.adobe.ayv.library.settings.SettingsFragment;
import com.adobe.ayv.library.settings.StorageSelectorFragment;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.CardMatrix;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionChunks;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.DistilledCardTemplate;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.PagedChunk;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.enums.Marketplace;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.operation.CollectionLoadElementsOperation;
import com.adobe.ayv.operation.CollectionLoadMoreElementsOperation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationManager;
import com.adobe.ayv.operation.PersistenceUtils;
import com.adobe.ayv.operation.PurchaseOperation;
import com.adobe.ayv.operation.RefreshEntitlementsOperation;
import com.adobe.ayv.operation.RefreshOffersOperation;
import com.adobe.ayv.operation.SignInOperation;
import com.adobe.ayv.operation.SignOutOperation;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.operation.article.ApplicationDownloadManager;
import com.adobe.ayv.operation.article.ArticleAndOverlaysXmlDownloadOperation;
import com.adobe.ayv.operation.article.ArticleAndOverlaysXmlParseOperation;
import com.adobe.ayv.operation.article.ArticleDownloadAndParseOperation;
import com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationBucket;
import com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationList;
import com.adobe.ayv.operation.article.ArticlePreDownloadOperation;
import com.adobe.ayv.operation.article.ArticleSharedResourcesDownloadOperationList;
import com.adobe.ayv.operation.article.ArticleUpdateOperationList;
import com.adobe.ayv.operation.article.CollectionDownloadManager;
import com.adobe.ayv.operation.article.ManifestJsonDownloadOperation;
import com.adobe.ayv.operation.article.ManifestJsonParseOperation;
import com.adobe.ayv.operation.article.ManifestXmlDownloadOperation;
import com.adobe.ayv.operation.article.ManifestXmlParseOperation;
import com.adobe.ayv.operation.article.RefreshProductIdsOperation;
import com.adobe.ayv.operation.article.SetArticleSharedResourcesOperation;
import com.adobe.ayv.operation.article.SharedResourceDownloadOperation;
import com.adobe.ayv.operation.article.SharedResourceDownloadOperationList;
import com.adobe.ayv.operation.article.SharedResourceJsonDownloadOperation;
import com.adobe.ayv.operation.article.SharedResourceJsonParseOperation;
import com.adobe.ayv.operation.article.SharedResourcesDownloadOperationBucket;
import com.adobe.ayv.operation.article.TileDownloadOperation;
import com.adobe.ayv.operation.article.TileSetDownloadedOperation;
import com.adobe.ayv.operation.helpers.CollectionDependencyHelper;
import com.adobe.ayv.operation.purge.ArticlePurgeOperation;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.operation.purge.SharedResourcePurgeOperation;
import com.adobe.ayv.operation.purge.UpdateAccessedTimeOperation;
import com.adobe.ayv.operation.refresh.CollectionRefreshOperation;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.operation.refresh.LayoutRefreshOperation;
import com.adobe.ayv.operation.update.CollectionUpdateCheckOperation;
import com.adobe.ayv.operation.update.EntityUpdateCheckOperation;
import com.adobe.ayv.operation.update.PublicationUpdateCheckOperation;
import com.adobe.ayv.pdf.MuPdfLibrary;
import com.adobe.ayv.pdf.PdfManager;
import com.adobe.ayv.persistence.ApplicationOpenHelper;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.UpgradeHelper;
import com.adobe.ayv.placeholder.SdcardBrowserFragment;
import com.adobe.ayv.placeholder.TestDpsDownloadTaskFragment;
import com.adobe.ayv.placeholder.TestSettingsFragment;
import com.adobe.ayv.placeholder.peekaboo.PeekabooManager;
import com.adobe.ayv.purchasing.GooglePurchasingService;
import com.adobe.ayv.purchasing.PurchasingService;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.signal.collection.SignalingArrayList;
import com.adobe.ayv.signal.collection.SignalingHashMap;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.AlertUtils;
import com.adobe.ayv.utils.BackdoorUtils;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.DpsOkHttpFetcher;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.FontUtils;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.MediaUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.NotificationHelper;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.ayv.utils.SharedPreferencesFactory;
import com.adobe.ayv.utils.SharedResourceUtils;
import com.adobe.ayv.utils.StorageLocation;
import com.adobe.ayv.utils.StorageLocationFactory;
import com.adobe.ayv.utils.StorageUtils;
import com.adobe.ayv.utils.TimeUtils;
import com.adobe.ayv.utils.UriUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ScrollerFactory;
import com.adobe.ayv.utils.factories.StreamFactory;
import com.adobe.ayv.utils.factories.ViewFactory;
import com.adobe.ayv.utils.performance.DpsRunnable;
import com.adobe.ayv.web.WebViewUtils;
import com.adobe.ayv.webview.DpsAbstractWebView;
import com.adobe.ayv.webview.DpsWebViewClient;
import com.adobe.ayv.webview.DpsWebViewGestureListener;
import com.adobe.ayv.webview.DpsWebViewJavascriptInterface;
import com.adobe.ayv.webview.InAppBrowserClient;
import com.adobe.ayv.webview.InAppBrowserFragment;
import com.adobe.ayv.webview.JavascriptEventToViewerGesture;
import com.adobe.ayv.webview.JupiterHtmlContract;
import com.adobe.reader.ARApp;
import com.bumptech.glide.load.data.DpsHttpUrlConnectionFactory;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * Dagger ApplicationModule - Provides basic application dependencies such as
 * Application, Context as well as defining classes for injection.
 */
@dagger.Module(
        injects =
                {
                        ActivityLifecycleService.class,
                        AlertUtils.class,
                        AnalyticsAppEvents.class,
                        AnalyticsTracker.class,
                        ApplicationDownloadManager.class,
                        ApplicationOpenHelper.class,
                        BackgroundExecutor.class,
                        BitmapUtils.class,
                        BrowseViewController.class,
                        CollectionDependencyHelper.class,
                        CollectionDownloadManager.class,
                        CollectionEvents.class,
                        CollectionLoadElementsOperation.class,
                        CollectionLoadMoreElementsOperation.class,
                        CollectionUpdateCheckOperation.class,
                        CollectionRefreshOperation.class,
                        CollectionViewController.class,
                        CollectionViewUtils.class,
                        ContentFactory.class,
                        ContentLifecycleDelegateFactory.class,
                        DpsDownloadManager.class,
                        DpsDownloadRunnableFactory.class,
                        DpsHttpUrlConnectionFactory.class,
                        DpsOkHttpFetcher.class,
                        EntitlementService.class,
                        EntityFactory.class,
                        EntityRefreshOperation.class,
                        EntityUpdateCheckOperation.class,
                        ExternalIntentHandler.class,
                        InAppBrowserClient.class,
                        JupiterHtmlContract.class,
                        LayoutRefreshOperation.class,
                        LoggingService.class,
                        ManifestJsonParser.class,
                        ManifestJsonReader.class,
                        MediaPlaybackManager.class,
                        MediaUtils.class,
                        MeteringDwellManager.class,
                        ModelObjectCache.class,
                        NavigationController.class,
                        NotificationHelper.class,
                        OperationFactory.class,
                        OperationManager.class,
                        OverlayBindingActionService.class,
                        OverlayTracker.class,
                        PeekabooManager.class,
                        PersistenceManager.class,
                        PersistenceUtils.class,
                        PreferencesService.class,
                        PublicationUpdateCheckOperation.class,
                        PurchaseOperation.class,
                        PurgeManager.class,
                        RefreshEntitlementsOperation.class,
                        RefreshOffersOperation.class,
                        RefreshProductIdsOperation.class,
                        RendererFactory.class,
                        SettingsService.class,
                        SharedPreferencesFactory.class,
                        SignalFactory.class,
                        SignInOperation.class,
                        SignOutOperation.class,
                        StorageLocationFactory.class,
                        StorageUtils.class,
                        StreamFactory.class,
                        ThreadUtils.class,
                        TimeUtils.class,
                        ViewControllerFactory.class,
                        ViewFactory.class,
                        VersionedEntityMimeTypes.class,

                        Article.class,
                        ArticleAndOverlaysXmlDownloadOperation.class,
                        ArticleAndOverlaysXmlParseOperation.class,
                        ArticleDownloadAndParseOperation.class,
                        ArticleDownloadAndParseOperationBucket.class,
                        ArticleDownloadAndParseOperationList.class,
                        ArticleEvents.class,
                        ArticleManifestXmlReader.class,
                        ArticlePreDownloadOperation.class,
                        ArticlePurgeOperation.class,
                        ArticleSharedResource.class,
                        ArticleSharedResourcesDownloadOperationList.class,
                        ArticleUpdateOperationList.class,
                        ArticleViewController.class,
                        ArticleViewUtils.class,
                        ArticleXmlReader.class,
                        AssetView.class,
                        AuthenticationFragment.class,
                        AuthenticationHandler.class,
                        AuthenticationHandlerFactory.class,
                        AuthProgressDialogFactory.class,
                        BackdoorUtils.class,
                        BackgroundAudioService.class,
                        Banner.class,
                        BannerEvents.class,
                        BindingsFactory.class,
                        BitmapFactory.class,
                        BitmapPool.class,
                        BrowseView.class,
                        ButtonOverlayView.class,
                        CardTemplate.class,
                        CardView.class,
                        Collection.class,
                        CollectionActivity.class,
                        CollectionChunks.class,
                        CollectionElement.class,
                        CollectionFragment.class,
                        ContentElement.class,
                        CrossfadeOverlayView.class,
                        CrossfadeView.class,
                        CustomVideoControls.class,
                        CustomVideoView.class,
                        DatabaseUtils.class,
                        DeviceUtils.class,
                        DpsAbstractWebView.class,
                        DpsDownloadRunnable.class,
                        DpsGestureDetector.class,
                        DpsGestureListener.class,
                        DpsRunnable.class,
                        DpsWebViewClient.class,
                        DpsWebViewGestureListener.class,
                        DpsWebViewJavascriptInterface.class,
                        DrawerView.class,
                        Entitlement.class,
                        EntitlementParser.class,
                        Entity.class,
                        EntityDeliveryServiceParser.class,
                        FileUtils.class,
                        FixedLayoutArticleContentViewController.class,
                        FolioXmlReader.class,
                        FontUtils.class,
                        FullscreenCustomVideoControls.class,
                        FullscreenVideoActivity.class,
                        HtmlArticleContentViewController.class,
                        HtmlAssetView.class,
                        HttpUtils.class,
                        ImageOverlayView.class,
                        ImagePanOverlayView.class,
                        ImageSequenceOverlayView.class,
                        InAppBrowserFragment.class,
                        InvalidateLifecycleButton.class,
                        JavascriptEventToViewerGesture.class,
                        Layout.class,
                        LayoutCardTemplate.class,
                        ManifestJsonDownloadOperation.class,
                        ManifestJsonParseOperation.class,
                        ManifestXmlDownloadOperation.class,
                        ManifestXmlParseOperation.class,
                        MemoryManager.class,
                        MultiStateOverlayView.class,
                        NetworkUtils.class,
                        OperationProgressBar.class,
                        OperationProgressWheel.class,
                        OverlayActionTasks.ParallelActionTask.class,
                        OverlayActionTasks.OpenLinkActionTask.class,
                        PagedChunk.class,
                        PaywallDialogFragment.class,
                        PdfManager.class,
                        Publication.class,
                        ScrollableFrameOverlayView.class,
                        ScrollerFactory.class,
                        ScrollView2D.class,
                        SdcardBrowserFragment.class,
                        SettingsActivity.class,
                        SettingsFragment.class,
                        SetArticleSharedResourcesOperation.class,
                        SharedResource.class,
                        SharedResourceDownloadOperation.class,
                        SharedResourceDownloadOperationList.class,
                        SharedResourceJsonDownloadOperation.class,
                        SharedResourceJsonParseOperation.class,
                        SharedResourcePurgeOperation.class,
                        SharedResourceUtils.class,
                        SharedResourcesDownloadOperationBucket.class,
                        SplashScreenView.class,
                        StorageLocation.class,
                        StorageSelectorFragment.class,
                        SlideshowAnimator.class,
                        TestDpsDownloadTaskFragment.class,
                        TestSettingsFragment.class,
                        Tile.class,
                        TileDownloadOperation.class,
                        TileSetDownloadedOperation.class,
                        UpdateAccessedTimeOperation.class,
                        UpdatePill.class,
                        UpgradeHelper.class,
                        VideoOverlayTracker.class,
                        VideoOverlayView.class,
                        VideoOverlayViewModel.class,
                        WebOverlayView.class,
                        WebViewUtils.class
                },
                staticInjections =
                        {
                                ARApp.class,
                                Article.class,
                                ArticleSharedResource.class,
                                Banner.class,
                                BitmapFactory.class,
                                CardMatrix.class,
                                CardTemplate.class,
                                Collection.class,
                                CollectionChunks.class,
                                CollectionElement.class,
                                CollectionViewUtils.class,
                                ContentElement.class,
                                DistilledCardTemplate.class,
                                Entitlement.class,
                                Layout.class,
                                LayoutCardTemplate.class,
                                MuPdfLibrary.class,
                                PagedChunk.class,
                                Publication.class,
                                SharedResource.class,
                                SignalingHashMap.class,
                                SignalingArrayList.class,
                                Tile.class,
                                UriUtils.class
                        },
                library = true, complete = true)
public class ApplicationModule {
    // private member variables
    private MainApplication _app;

    /**
     * Constructor - creates the module for the given application.
     */
    public ApplicationModule(MainApplication app) {
        // Stores the application that every provides method except the ConnectivityManager one
        // relies on. The field is set only here, so all bindings share this one object for the
        // module's lifetime.
        _app = app;
    }

    // Leaves _app null. The adapter's newModule uses this constructor. A module built this way
    // returns null from provideApplication, provideMainApplication and provideContext. It throws
    // NullPointerException from provideGraph, provideResources and providesApplicationOpenHelper.
    public ApplicationModule() {}

    /**
     * Provide instance/singleton of _app.
     *
     * @return _app
     */
    @Provides
    Application provideApplication() {
        // Unscoped, yet repeated calls still return the same object, because _app never changes
        // after construction.
        return _app;
    }

    /**
     * Provide specific instance of "MainApplication". When an object asks for MainApplication provide them with _app
     *
     * @return _app
     */
    @Provides
    MainApplication provideMainApplication() {
        // The same object as provideApplication returns, typed as MainApplication. Callers needing
        // methods such as getApplicationGraph can then depend on the concrete type without
        // casting.
        return _app;
    }

    /**
     * Provide instance/singleton of _app as Context.
     *
     * @return _app
     */
    @Provides
    Context provideContext() {
        // The application object doubles as the Context. Anything that injects Context receives
        // the application-level context, never an Activity.
        return _app;
    }

    /**
     * Provide global application singleton graph.
     *
     * @return _app.getApplicationGraph()
     */
    @Provides
    ObjectGraph provideGraph() {
        // Reads the graph from the application on every call and caches nothing. The graph must
        // already be stored on _app before anything requests ObjectGraph or before the OpenHelper
        // singleton is first built, because both read it from here.
        return _app.getApplicationGraph();
    }

    /**
     * Provide global application singleton resources.
     *
     * @return _app.getResources()
     */
    @Provides
    Resources provideResources() {
        // Reads the application's Resources on each call. The binding is unscoped, so no copy is
        // held here.
        return _app.getResources();
    }

    // Singleton: OrmLite construction and members injection happen once, and every consumer of
    // ApplicationOpenHelper shares that helper.
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // Registers ApplicationOpenHelper as OrmLite's helper class before any instance is
        // requested. OrmLite lookups elsewhere that pass no class then resolve to the same type as
        // the one requested below.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // OrmLite, not Dagger, constructs the helper. OrmLite keeps one shared helper and counts
        // each getHelper call against later releaseHelper calls. The count taken here is not
        // released in this method.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Because OrmLite created the object, its @Inject fields are still empty, and this call
        // fills them from the application graph. The call works only because ApplicationOpenHelper
        // appears in the module's injects list. It also dereferences _app, so the module must have
        // been built with the application.
        _app.getApplicationGraph().inject(helper);

        // The returned helper is already member-injected. The singleton binding keeps this
        // instance for all later requests.
        return helper;
    }

    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        // Created with its no-argument constructor. As a singleton, this one factory is shared by
        // every overlay class that injects it.
        return new AnimatorSetFactory();
    }

    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Uses the static MainApplication.getAppContext rather than _app. This binding therefore
        // depends only on that static context having been set, not on which constructor built the
        // module. The cast matches the type Android returns for CONNECTIVITY_SERVICE.
        return (ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        // One ReferralMetrics instance, built with its default constructor, is shared through the
        // singleton scope by every class that injects it.
        return new ReferralMetrics();
    }

    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Six core threads. A ScheduledThreadPoolExecutor does not grow beyond its core size, so
        // at most six scheduled tasks run at once and the rest wait in its queue. Threads come
        // from ThreadUtils' factory, which receives the name "ScheduledExecutor". Being a
        // singleton, the pool is created once for the graph.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

    @Provides
    @Singleton
    OkHttpClient provideHttpClient() {
        // A default OkHttpClient; nothing is configured in this method. Because the binding is a
        // singleton, every class injecting OkHttpClient uses this one object, so a setting changed
        // through one consumer affects them all.
        OkHttpClient httpClient = new OkHttpClient();
        return httpClient;
    }

    // Returns the EntitlementService argument itself, so EntitlementService has to be an
    // AuthenticationProvider for this to compile. Code using either key works with the same
    // object, and the singleton scope keeps the first EntitlementService resolved here for every
    // later AuthenticationProvider request.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) { return entitlementService; }

    // One Jackson JsonFactory for the whole graph. Jackson's factory is built to be reused for
    // creating many parsers and generators, so sharing it avoids a new factory per use.
    @Provides
    @Singleton
    JsonFactory provideJsonFactory() { return new JsonFactory(); }

    @Provides
    @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
        // Chooses the implementation from the marketplace in settings. For example, GOOGLE yields
        // a new GooglePurchasingService, while any other value yields null, so consumers of
        // PurchasingService must handle a null. The marketplace is read only when the singleton is
        // first built, so a later settings change does not replace the service.
        return (settingsService.getMarketplace() == Marketplace.GOOGLE ? new GooglePurchasingService() : null);
    }
}
