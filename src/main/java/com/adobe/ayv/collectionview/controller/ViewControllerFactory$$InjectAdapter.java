/*
 * Wires a ViewControllerFactory into a Dagger-style object graph, both by building new instances
 * and by filling the fields of existing ones. attach must run first: it asks the Linker for one
 * binding per dependency and keeps each in a field here, and those fields stay null until then.
 * getDependencies reports the same bindings so the graph can be checked. get and injectMembers
 * read a value from each binding and write it into the matching field of the target. get builds
 * the instance with the no-argument constructor and hands it to injectMembers, so both paths set
 * the same fifteen fields.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.BannerEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ViewControllerFactory>} implementation,
 * which handles both constructing instances via the default constructor and
 * providing Members injections.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  /**
   * One binding per injected field of ViewControllerFactory, keyed by the same type; each is null
   * until attach resolves it, so calling get or injectMembers earlier fails with a
   * NullPointerException.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;

  public ViewControllerFactory$$InjectAdapter() {
    // The first key is used when the type is requested as a value, and the second, with the
    // members/ prefix, when only its fields are to be injected; true marks the binding as a
    // singleton, matching the @Singleton on ViewControllerFactory, and the class is named as the
    // one that requires it.
    super("com.adobe.ayv.collectionview.controller.ViewControllerFactory", "members/com.adobe.ayv.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the plain fully qualified class name with no qualifier, so it resolves to the
    // unqualified binding of that type; ViewControllerFactory.class is named as the requester and
    // this adapter's class loader is handed over for loading the key's class. The casts are
    // unchecked because of erasure, so a key that named a different type would only fail later,
    // when injectMembers assigns the value.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.ayv.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.ayv.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.ayv.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.ayv.utils.ActivityLifecycleService", ViewControllerFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.ayv.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.adobe.ayv.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.adobe.ayv.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.ayv.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.ayv.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none goes into getBindings, because
    // the constructor takes no arguments and all fifteen values arrive through fields.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<ViewControllerFactory>}.
   */
  @Override
  public ViewControllerFactory get() {
    // This method keeps no cached instance, so each call here builds and fills a new object.
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<ViewControllerFactory>}.
   */
  @Override
  public void injectMembers(ViewControllerFactory object) {
    // Each get() asks the dependency's binding for its current value; the fields are set in
    // declaration order, and they are package-visible in ViewControllerFactory, which lets this
    // adapter in the same package write them directly.
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
  }
}
