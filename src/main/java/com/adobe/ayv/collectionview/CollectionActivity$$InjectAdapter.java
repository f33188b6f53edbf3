/*
 * Connects CollectionActivity to a Dagger object graph. attach asks the Linker for one binding per
 * injected field, plus a members-only binding for the DpsActivity superclass. getDependencies
 * reports all of them so the graph can link and check them. injectMembers copies each binding's
 * instance into the matching field of the activity, then lets the superclass binding fill the
 * inherited fields. get builds a new activity and runs the same injection. attach must run before
 * the other methods, because every binding field stays null until then.
 */
package com.adobe.ayv.collectionview;

import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.controller.CollectionViewUtils;
import com.adobe.ayv.collectionview.controller.ViewControllerFactory;
import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.collectionview.gesture.DpsGestureListener;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.DpsActivity;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates and injects {@link CollectionActivity} instances.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity>
    implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> {

  /**
   * Each binding below supplies the CollectionActivity field of the same name. All of them are
   * null until attach assigns them.
   */
  private Binding<ViewControllerFactory>  _controllerFactory;

  private Binding<RendererFactory>  _rendererFactory;

  private Binding<BitmapFactory>  _bitmapFactory;

  private Binding<BackgroundExecutor>  _executor;

  private Binding<DpsGestureDetector>  _gestureDetector;

  private Binding<DpsGestureListener>  _gestureListener;

  private Binding<ViewFactory>  _viewFactory;

  private Binding<DeviceUtils>  _deviceUtils;

  private Binding<SettingsService>  _settingsService;

  private Binding<ReferralMetrics>  _referralMetrics;

  private Binding<CollectionViewUtils>  _collectionViewUtils;

  private Binding<ThreadUtils>  _threadUtils;

  private Binding<AuthenticationModel>  _authenticationModel;
  
  /**
   * A members-only binding for DpsActivity, used here only through injectMembers, so that fields
   * declared in the superclass are filled on the same object.
   */
  private Binding<DpsActivity> supertype;

  public CollectionActivity$$InjectAdapter() {
    // Registers the provide key (the plain class name) and the members key (the name prefixed with
    // "members/"). The false argument marks the binding as not a singleton, so each get call
    // builds a new activity.
    super("com.adobe.ayv.collectionview.CollectionActivity", "members/com.adobe.ayv.collectionview.CollectionActivity", false, CollectionActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names resolved with this adapter's class loader.
    // CollectionActivity.class is passed as the object that requires the binding.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.ayv.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.ayv.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.ayv.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.ayv.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
    _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("com.adobe.ayv.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.ayv.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.ayv.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.ayv.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.ayv.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
    // Uses the "members/" key, so only DpsActivity's injectable fields are resolved, not a way to
    // construct it. The two extra flags set how strictly the Linker checks this supertype request.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.ayv.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings needed to inject the members of {@link CollectionActivity}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings. The activity is
    // built with its no-argument constructor, so these are needed only for field injection.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    // The supertype binding is added last, matching injectMembers, where it runs after this
    // class's own fields.
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new {@link CollectionActivity} and injects its members.
   */
  @Override
  public CollectionActivity get() {
    // Because the binding is not a singleton, each call returns a fresh instance that is already
    // fully injected.
    CollectionActivity result = new CollectionActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionActivity object) {
    object._controllerFactory = _controllerFactory.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._executor = _executor.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    object._viewFactory = _viewFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._referralMetrics = _referralMetrics.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    // Fields inherited from DpsActivity are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
