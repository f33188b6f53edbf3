/*
 * Describes ApplicationModule to Dagger through static tables and one small binding class per
 * provides method. The arrays pass the module's member-injectable types, its static-injection
 * classes and its empty include list to the ModuleAdapter base class. newModule creates a module
 * instance. getBindings registers each provides adapter under a key that is the fully qualified
 * name of the type it returns. An adapter whose method takes an argument asks the Linker for that
 * dependency in attach, reports it in getDependencies and resolves it in get before calling the
 * module, so attach has to run before get. A key string that no longer matches its type's name
 * stops the lookup from finding the binding.
 */
package com.adobe.ayv;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.auth.AuthenticationProvider;
import com.adobe.ayv.collectionview.controller.CollectionViewUtils;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.overlays.AnimatorSetFactory;
import com.adobe.ayv.entitlement.Entitlement;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.CardMatrix;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionChunks;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.DistilledCardTemplate;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.PagedChunk;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.pdf.MuPdfLibrary;
import com.adobe.ayv.persistence.ApplicationOpenHelper;
import com.adobe.ayv.purchasing.PurchasingService;
import com.adobe.ayv.signal.collection.SignalingArrayList;
import com.adobe.ayv.signal.collection.SignalingHashMap;
import com.adobe.ayv.utils.UriUtils;
import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * Module adapter registering the injectable types and the bindings provided by {@code ApplicationModule}.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = {
    "members/com.adobe.ayv.utils.ActivityLifecycleService",
    "members/com.adobe.ayv.utils.AlertUtils",
    "members/com.adobe.ayv.analytics.AnalyticsAppEvents",
    "members/com.adobe.ayv.analytics.AnalyticsTracker",
    "members/com.adobe.ayv.operation.article.ApplicationDownloadManager",
    "members/com.adobe.ayv.persistence.ApplicationOpenHelper",
    "members/com.adobe.ayv.model.Article",
    "members/com.adobe.ayv.operation.article.ArticleAndOverlaysXmlDownloadOperation",
    "members/com.adobe.ayv.operation.article.ArticleAndOverlaysXmlParseOperation",
    "members/com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationBucket",
    "members/com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationList",
    "members/com.adobe.ayv.model.joins.ArticleSharedResource",
    "members/com.adobe.ayv.operation.article.ArticleSharedResourcesDownloadOperationList",
    "members/com.adobe.ayv.analytics.ArticleEvents",
    "members/com.adobe.ayv.operation.article.ArticleDownloadAndParseOperation",
    "members/com.adobe.ayv.articlemodel.parser.ArticleManifestXmlReader",
    "members/com.adobe.ayv.operation.article.ArticlePreDownloadOperation",
    "members/com.adobe.ayv.operation.purge.ArticlePurgeOperation",
    "members/com.adobe.ayv.operation.article.ArticleUpdateOperationList",
    "members/com.adobe.ayv.collectionview.controller.ArticleViewController",
    "members/com.adobe.ayv.collectionview.controller.ArticleViewUtils",
    "members/com.adobe.ayv.articlemodel.parser.ArticleXmlReader",
    "members/com.adobe.ayv.content.AssetView",
    "members/com.adobe.ayv.auth.AuthenticationFragment",
    "members/com.adobe.ayv.auth.AuthenticationHandler",
    "members/com.adobe.ayv.auth.AuthenticationHandlerFactory",
    "members/com.adobe.ayv.auth.AuthProgressDialogFactory",
    "members/com.adobe.ayv.utils.BackdoorUtils",
    "members/com.adobe.ayv.content.overlays.BackgroundAudioService",
    "members/com.adobe.ayv.utils.concurrent.BackgroundExecutor",
    "members/com.adobe.ayv.model.Banner",
    "members/com.adobe.ayv.analytics.BannerEvents",
    "members/com.adobe.ayv.content.overlays.binding.BindingsFactory",
    "members/com.adobe.ayv.image.BitmapFactory",
    "members/com.adobe.ayv.image.BitmapPool",
    "members/com.adobe.ayv.utils.BitmapUtils",
    "members/com.adobe.ayv.browseview.view.BrowseView",
    "members/com.adobe.ayv.collectionview.controller.BrowseViewController",
    "members/com.adobe.ayv.content.overlays.ButtonOverlayView",
    "members/com.adobe.ayv.model.CardTemplate",
    "members/com.adobe.ayv.browseview.view.CardView",
    "members/com.adobe.ayv.model.Collection",
    "members/com.adobe.ayv.collectionview.CollectionActivity",
    "members/com.adobe.ayv.operation.helpers.CollectionDependencyHelper",
    "members/com.adobe.ayv.operation.article.CollectionDownloadManager",
    "members/com.adobe.ayv.model.joins.CollectionElement",
    "members/com.adobe.ayv.analytics.CollectionEvents",
    "members/com.adobe.ayv.collectionview.CollectionFragment",
    "members/com.adobe.ayv.operation.CollectionLoadElementsOperation",
    "members/com.adobe.ayv.operation.CollectionLoadMoreElementsOperation",
    "members/com.adobe.ayv.operation.update.CollectionUpdateCheckOperation",
    "members/com.adobe.ayv.operation.refresh.CollectionRefreshOperation",
    "members/com.adobe.ayv.collectionview.controller.CollectionViewController",
    "members/com.adobe.ayv.collectionview.controller.CollectionViewUtils",
    "members/com.adobe.ayv.model.ContentElement",
    "members/com.adobe.ayv.content.ContentFactory",
    "members/com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory",
    "members/com.adobe.ayv.operation.article.SetArticleSharedResourcesOperation",
    "members/com.adobe.ayv.content.overlays.CrossfadeOverlayView",
    "members/com.adobe.ayv.content.CrossfadeView",
    "members/com.adobe.ayv.content.overlays.CustomVideoControls",
    "members/com.adobe.ayv.content.overlays.CustomVideoView",
    "members/com.adobe.ayv.utils.DatabaseUtils",
    "members/com.adobe.ayv.utils.DeviceUtils",
    "members/com.adobe.ayv.webview.DpsAbstractWebView",
    "members/com.adobe.ayv.downloadmanager.DpsDownloadManager",
    "members/com.adobe.ayv.downloadmanager.DpsDownloadRunnable",
    "members/com.adobe.ayv.downloadmanager.DpsDownloadRunnableFactory",
    "members/com.adobe.ayv.collectionview.gesture.DpsGestureDetector",
    "members/com.adobe.ayv.collectionview.gesture.DpsGestureListener",
    "members/com.bumptech.glide.load.data.DpsHttpUrlConnectionFactory",
    "members/com.adobe.ayv.utils.DpsOkHttpFetcher",
    "members/com.adobe.ayv.utils.performance.DpsRunnable",
    "members/com.adobe.ayv.webview.DpsWebViewClient",
    "members/com.adobe.ayv.webview.DpsWebViewGestureListener",
    "members/com.adobe.ayv.webview.DpsWebViewJavascriptInterface",
    "members/com.adobe.ayv.collectionview.drawer.DrawerView",
    "members/com.adobe.ayv.entitlement.Entitlement",
    "members/com.adobe.ayv.entitlement.EntitlementParser",
    "members/com.adobe.ayv.entitlement.EntitlementService",
    "members/com.adobe.ayv.model.Entity",
    "members/com.adobe.ayv.utils.EntityDeliveryServiceParser",
    "members/com.adobe.ayv.model.factory.EntityFactory",
    "members/com.adobe.ayv.operation.refresh.EntityRefreshOperation",
    "members/com.adobe.ayv.operation.update.EntityUpdateCheckOperation",
    "members/com.adobe.ayv.utils.ExternalIntentHandler",
    "members/com.adobe.ayv.utils.FileUtils",
    "members/com.adobe.ayv.collectionview.controller.FixedLayoutArticleContentViewController",
    "members/com.adobe.ayv.articlemodel.parser.FolioXmlReader",
    "members/com.adobe.ayv.utils.FontUtils",
    "members/com.adobe.ayv.content.overlays.FullscreenCustomVideoControls",
    "members/com.adobe.ayv.content.overlays.FullscreenVideoActivity",
    "members/com.adobe.ayv.collectionview.controller.HtmlArticleContentViewController",
    "members/com.adobe.ayv.content.HtmlAssetView",
    "members/com.adobe.ayv.utils.HttpUtils",
    "members/com.adobe.ayv.content.overlays.ImageOverlayView",
    "members/com.adobe.ayv.content.overlays.ImagePanOverlayView",
    "members/com.adobe.ayv.content.overlays.ImageSequenceOverlayView",
    "members/com.adobe.ayv.webview.InAppBrowserClient",
    "members/com.adobe.ayv.webview.InAppBrowserFragment",
    "members/com.adobe.ayv.collectionview.view.InvalidateLifecycleButton",
    "members/com.adobe.ayv.webview.JavascriptEventToViewerGesture",
    "members/com.adobe.ayv.webview.JupiterHtmlContract",
    "members/com.adobe.ayv.model.Layout",
    "members/com.adobe.ayv.model.joins.LayoutCardTemplate",
    "members/com.adobe.ayv.operation.refresh.LayoutRefreshOperation",
    "members/com.adobe.ayv.logging.LoggingService",
    "members/com.adobe.ayv.operation.article.ManifestJsonDownloadOperation",
    "members/com.adobe.ayv.articlemodel.parser.ManifestJsonReader",
    "members/com.adobe.ayv.articlemodel.parser.ManifestJsonParser",
    "members/com.adobe.ayv.operation.article.ManifestJsonParseOperation",
    "members/com.adobe.ayv.operation.article.ManifestXmlDownloadOperation",
    "members/com.adobe.ayv.operation.article.ManifestXmlParseOperation",
    "members/com.adobe.ayv.content.MediaPlaybackManager",
    "members/com.adobe.ayv.utils.MediaUtils",
    "members/com.adobe.ayv.content.MemoryManager",
    "members/com.adobe.ayv.collectionview.paywall.MeteringDwellManager",
    "members/com.adobe.ayv.persistence.ModelObjectCache",
    "members/com.adobe.ayv.content.overlays.MultiStateOverlayView",
    "members/com.adobe.ayv.collectionview.controller.NavigationController",
    "members/com.adobe.ayv.utils.NetworkUtils",
    "members/com.adobe.ayv.utils.NotificationHelper",
    "members/com.adobe.ayv.operation.OperationFactory",
    "members/com.adobe.ayv.operation.OperationManager",
    "members/com.adobe.ayv.collectionview.view.OperationProgressBar",
    "members/com.adobe.ayv.collectionview.view.OperationProgressWheel",
    "members/com.adobe.ayv.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
    "members/com.adobe.ayv.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
    "members/com.adobe.ayv.content.overlays.binding.OverlayBindingActionService",
    "members/com.adobe.ayv.analytics.OverlayTracker",
    "members/com.adobe.ayv.collectionview.paywall.PaywallDialogFragment",
    "members/com.adobe.ayv.pdf.PdfManager",
    "members/com.adobe.ayv.placeholder.peekaboo.PeekabooManager",
    "members/com.adobe.ayv.persistence.PersistenceManager",
    "members/com.adobe.ayv.operation.PersistenceUtils",
    "members/com.adobe.ayv.utils.PreferencesService",
    "members/com.adobe.ayv.model.Publication",
    "members/com.adobe.ayv.operation.update.PublicationUpdateCheckOperation",
    "members/com.adobe.ayv.operation.PurchaseOperation",
    "members/com.adobe.ayv.operation.purge.PurgeManager",
    "members/com.adobe.ayv.operation.RefreshEntitlementsOperation",
    "members/com.adobe.ayv.operation.RefreshOffersOperation",
    "members/com.adobe.ayv.operation.article.RefreshProductIdsOperation",
    "members/com.adobe.ayv.content.RendererFactory",
    "members/com.adobe.ayv.content.overlays.ScrollableFrameOverlayView",
    "members/com.adobe.ayv.utils.factories.ScrollerFactory",
    "members/com.adobe.ayv.content.ScrollView2D",
    "members/com.adobe.ayv.placeholder.SdcardBrowserFragment",
    "members/com.adobe.ayv.library.settings.SettingsActivity",
    "members/com.adobe.ayv.library.settings.SettingsFragment",
    "members/com.adobe.ayv.configuration.SettingsService",
    "members/com.adobe.ayv.utils.SharedPreferencesFactory",
    "members/com.adobe.ayv.model.SharedResource",
    "members/com.adobe.ayv.operation.article.SharedResourceJsonDownloadOperation",
    "members/com.adobe.ayv.operation.article.SharedResourceJsonParseOperation",
    "members/com.adobe.ayv.operation.article.SharedResourceDownloadOperation",
    "members/com.adobe.ayv.operation.article.SharedResourcesDownloadOperationBucket",
    "members/com.adobe.ayv.operation.article.SharedResourceDownloadOperationList",
    "members/com.adobe.ayv.operation.purge.SharedResourcePurgeOperation",
    "members/com.adobe.ayv.utils.SharedResourceUtils",
    "members/com.adobe.ayv.signal.SignalFactory",
    "members/com.adobe.ayv.model.PagedChunk",
    "members/com.adobe.ayv.model.CollectionChunks",
    "members/com.adobe.ayv.operation.SignInOperation",
    "members/com.adobe.ayv.operation.SignOutOperation",
    "members/com.adobe.ayv.collectionview.view.SplashScreenView",
    "members/com.adobe.ayv.utils.StorageLocation",
    "members/com.adobe.ayv.utils.StorageLocationFactory",
    "members/com.adobe.ayv.library.settings.StorageSelectorFragment",
    "members/com.adobe.ayv.utils.StorageUtils",
    "members/com.adobe.ayv.content.overlays.SlideshowAnimator",
    "members/com.adobe.ayv.utils.factories.StreamFactory",
    "members/com.adobe.ayv.placeholder.TestDpsDownloadTaskFragment",
    "members/com.adobe.ayv.placeholder.TestSettingsFragment",
    "members/com.adobe.ayv.utils.concurrent.ThreadUtils",
    "members/com.adobe.ayv.model.Tile",
    "members/com.adobe.ayv.operation.article.TileDownloadOperation",
    "members/com.adobe.ayv.operation.article.TileSetDownloadedOperation",
    "members/com.adobe.ayv.utils.TimeUtils",
    "members/com.adobe.ayv.operation.purge.UpdateAccessedTimeOperation",
    "members/com.adobe.ayv.browseview.view.UpdatePill",
    "members/com.adobe.ayv.persistence.UpgradeHelper",
    "members/com.adobe.ayv.operation.VersionedEntityMimeTypes",
    "members/com.adobe.ayv.analytics.VideoOverlayTracker",
    "members/com.adobe.ayv.content.overlays.VideoOverlayView",
    "members/com.adobe.ayv.collectionview.model.VideoOverlayViewModel",
    "members/com.adobe.ayv.collectionview.controller.ViewControllerFactory",
    "members/com.adobe.ayv.utils.factories.ViewFactory",
    "members/com.adobe.ayv.content.overlays.web.WebOverlayView",
    "members/com.adobe.ayv.web.WebViewUtils",
  };

  private static final Class<?>[] STATIC_INJECTIONS = {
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
    UriUtils.class,
  };

  /**
   * Empty because the module includes no other modules. The arguments requested by the adapters
   * below (Context, EntitlementService, SettingsService) are met by this module's Context binding
   * or by the graph from the types themselves.
   */
  private static final Class<?>[] INCLUDES = {
  };

  public ApplicationModule$$ModuleAdapter() {
    // The base constructor takes its arguments in this order: the module class, the injectable
    // keys, the static injections, overrides = false, the includes, complete = true and library =
    // true. With overrides false, these bindings cannot replace others that use the same key. The
    // last two flags match the complete and library attributes in ApplicationModule's annotation.
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public ApplicationModule newModule() {
    // Uses the no-argument constructor, which leaves the module's _app field null. On such an
    // instance, provideApplication, provideMainApplication and provideContext return null.
    // provideGraph, provideResources and providesApplicationOpenHelper throw NullPointerException
    // when they dereference _app.
    return new ApplicationModule();
  }

  /**
   * Contributes 14 bindings, one per provides method. Each adapter gets the same module instance,
   * so every get call reads that module's single _app field and its methods.
   */
  @Override
  public void getBindings(BindingsGroup map, ApplicationModule module) {
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    // MainApplication, Application and Context each return _app, so injecting any of the three
    // types yields the same object under a different static type.
    map.contributeProvidesBinding("com.adobe.ayv.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Makes the application's ObjectGraph itself injectable. The value comes from
    // MainApplication.getApplicationGraph each time the binding is resolved.
    map.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // This is the only binding here that both depends on another binding and injects the object it
    // returns. Its get path therefore reaches the Context binding and then re-enters the graph
    // through provideGraph's source, _app.getApplicationGraph.
    map.contributeProvidesBinding("com.adobe.ayv.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.adobe.ayv.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.adobe.ayv.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    map.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    // AuthenticationProvider has its own key. Its adapter resolves the EntitlementService binding
    // and returns that same object, so the two keys lead to one instance.
    map.contributeProvidesBinding("com.adobe.ayv.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    // PurchasingService depends on the SettingsService binding. The provided value can be null,
    // depending on the marketplace that SettingsService reports.
    map.contributeProvidesBinding("com.adobe.ayv.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application> implements Provider<Application> {
    /**
     * The module whose method get delegates to. It is the same instance that getBindings hands to
     * every other adapter.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // The second argument is false, so the binding is not a singleton and Dagger calls get on
      // every request. Callers still share one object, because provideApplication always returns
      // the same _app field.
      super("android.app.Application", false, "com.adobe.ayv.ApplicationModule", "provideApplication");
      this.module = module;
      // Marks the binding as belonging to a library module. Dagger's unused-binding analysis then
      // does not report it when nothing in the graph requests Application.
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Returns _app typed as Application. The value is null when the module came from newModule.
      return module.provideApplication();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Also unscoped. Each request reads the same _app again, so every caller still receives the
      // one MainApplication held by the module.
      super("com.adobe.ayv.MainApplication", false, "com.adobe.ayv.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      // Gives classes that need MainApplication's own methods, such as getApplicationGraph, the
      // concrete type without casting.
      return module.provideMainApplication();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Unscoped. The Context handed out is the application object itself and is never an
      // Activity.
      super("android.content.Context", false, "com.adobe.ayv.ApplicationModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      // This is the binding that ProvidesApplicationOpenHelperProvidesAdapter resolves for its
      // appContext argument.
      return module.provideContext();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton. Each request asks MainApplication for its graph again instead of keeping
      // the first answer, so a request sees whatever getApplicationGraph reports at that moment.
      super("dagger.ObjectGraph", false, "com.adobe.ayv.ApplicationModule", "provideGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // Throws NullPointerException on a module whose _app is null, because provideGraph
      // dereferences it.
      return module.provideGraph();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Unscoped. Every request calls getResources on the application, and the binding keeps no
      // Resources instance of its own.
      super("android.content.res.Resources", false, "com.adobe.ayv.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Delegates to provideResources, which dereferences _app and so needs a module built with
      // the application.
      return module.provideResources();
    }
  }

  /**
   * A {@code @Provides} method with 1 argument.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;

    /**
     * Binding for the Context argument. It stays null until attach runs, and get would throw
     * NullPointerException if called before the Linker had attached this adapter.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // true marks a singleton binding. Dagger keeps the first helper and returns it on later
      // requests, so the OrmLite lookup and the members injection inside
      // providesApplicationOpenHelper happen once per graph.
      super("com.adobe.ayv.persistence.ApplicationOpenHelper", true, "com.adobe.ayv.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Asks the Linker for the Context binding. ApplicationModule is named as the requester, so
      // an unresolved key is reported against this module. The class loader passed is the one that
      // loaded this adapter.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares Context as a provision dependency so graph analysis knows the helper cannot be
      // built without it. injectMembersBindings is left untouched because the argument is
      // provided, not member-injected.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Resolves the Context binding first, which yields _app through provideContext, then passes
      // it as the appContext argument to the module method.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton: the AnimatorSetFactory that the module creates on the first request is returned
      // for all later ones.
      super("com.adobe.ayv.content.overlays.AnimatorSetFactory", true, "com.adobe.ayv.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      // Calls the module, which constructs a new factory, only on the first request, since the
      // singleton flag above keeps that result.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton: the ConnectivityManager is looked up once, and every later request reuses that
      // reference.
      super("android.net.ConnectivityManager", true, "com.adobe.ayv.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // Does not read the module's _app. The module method goes through the static
      // MainApplication.getAppContext instead.
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics> implements Provider<ReferralMetrics> {
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      // Singleton, so every class that injects ReferralMetrics works with the same instance and
      // sees state recorded by the others.
      super("com.adobe.ayv.analytics.metrics.ReferralMetrics", true, "com.adobe.ayv.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      // The module method creates the object with its no-argument constructor. Only that first
      // instance is kept.
      return module.provideReferralMetrics();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton, so the thread pool is created once and shared. Without this flag every
      // injection would start a fresh six-thread pool.
      super("java.util.concurrent.ScheduledExecutorService", true, "com.adobe.ayv.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // The first call starts the pool through the module. Later requests receive the same
      // executor.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> implements Provider<OkHttpClient> {
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      // Singleton: one OkHttpClient is shared by all consumers of this key.
      super("com.squareup.okhttp.OkHttpClient", true, "com.adobe.ayv.ApplicationModule", "provideHttpClient");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public OkHttpClient get() {
      // Returns the client the module builds. Its settings are whatever OkHttpClient's no-argument
      // constructor sets up.
      return module.provideHttpClient();
    }
  }

  /**
   * A {@code @Provides} method with 1 argument.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;

    /**
     * Binding for the EntitlementService argument. It is null until attach runs, so attach must
     * precede get.
     */
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Singleton: the first EntitlementService resolved through this binding stays the answer for
      // every later AuthenticationProvider request.
      super("com.adobe.ayv.auth.AuthenticationProvider", true, "com.adobe.ayv.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requests EntitlementService by its fully qualified name. ApplicationModule is named as the
      // requester, so a failure to link points at this module.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares EntitlementService as a provision dependency so graph analysis sees that
      // AuthenticationProvider is built from it.
      getBindings.add(entitlementService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves EntitlementService and passes it on. The module returns that same object as the
      // AuthenticationProvider.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * A {@code @Provides} method with no dependencies.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory> implements Provider<JsonFactory> {
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton: one JsonFactory is created and shared by all injection points.
      super("com.fasterxml.jackson.core.JsonFactory", true, "com.adobe.ayv.ApplicationModule", "provideJsonFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public JsonFactory get() {
      // Returns the factory the module builds with JsonFactory's default constructor.
      return module.provideJsonFactory();
    }
  }

  /**
   * A {@code @Provides} method with 1 argument.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService> implements Provider<PurchasingService> {
    private final ApplicationModule module;

    /**
     * Binding for the SettingsService argument. It stays null until attach runs, so the Linker
     * must attach this adapter before get is called.
     */
    private Binding<SettingsService> settingsService;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // Singleton: the marketplace check in the module runs once, on the first request, and that
      // result is used from then on.
      super("com.adobe.ayv.purchasing.PurchasingService", true, "com.adobe.ayv.ApplicationModule", "providePurchasingService");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requests SettingsService by its fully qualified name, with ApplicationModule as the
      // requester for error reporting.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares SettingsService as a provision dependency so graph analysis knows
      // PurchasingService is built from it.
      getBindings.add(settingsService);
    }

    @Override
    public PurchasingService get() {
      // Resolves SettingsService and hands it to the module. The module returns either a
      // GooglePurchasingService or null, depending on the marketplace.
      return module.providePurchasingService(settingsService.get());
    }
  }
}
