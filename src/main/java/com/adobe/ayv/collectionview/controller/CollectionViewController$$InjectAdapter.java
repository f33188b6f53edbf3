/*
 * Fills the twelve @Inject fields of CollectionViewController from a Dagger object graph. attach
 * asks the Linker for one binding per dependency, keyed by the type's fully qualified name.
 * getDependencies reports each of those bindings as a members-injection dependency so the graph
 * can link and check them. injectMembers copies each binding's current value into the matching
 * field. attach must run before the other two methods, because until then every Binding field is
 * null.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.operation.article.ApplicationDownloadManager;
import com.adobe.ayv.placeholder.peekaboo.PeekabooManager;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link CollectionViewController}. Note that
 * this object implements {@link dagger.MembersInjector} directly.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController> implements MembersInjector<CollectionViewController> {
  /**
   * One binding per injected field of the controller; each stays null until attach stores the
   * binding the Linker returns for that type.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ApplicationDownloadManager> _applicationDownloadManager;

  public CollectionViewController$$InjectAdapter() {
    // A null provide key means this binding only injects the members of an instance made elsewhere
    // and never constructs one. The members key names the controller class, false marks it as not
    // a singleton, and the class is passed as the object requiring the binding.
    super(null, "members/com.adobe.ayv.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the bare class name with no qualifier, so the graph must offer an unqualified
    // binding for every type requested here. The controller class is passed as the requester, and
    // this adapter's class loader is used to resolve the key.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", CollectionViewController.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", CollectionViewController.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.adobe.ayv.utils.factories.ViewFactory", CollectionViewController.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.adobe.ayv.collectionview.controller.ViewControllerFactory", CollectionViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.adobe.ayv.content.MemoryManager", CollectionViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", CollectionViewController.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.adobe.ayv.content.MediaPlaybackManager", CollectionViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>)linker.requestBinding("com.adobe.ayv.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.adobe.ayv.utils.NetworkUtils", CollectionViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", CollectionViewController.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("com.adobe.ayv.collectionview.controller.CollectionViewUtils", CollectionViewController.class, getClass().getClassLoader());
    _applicationDownloadManager = (Binding<ApplicationDownloadManager>)linker.requestBinding("com.adobe.ayv.operation.article.ApplicationDownloadManager", CollectionViewController.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve the set of values that must be available
   * before this binding's dependencies can be injected.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, because this binding injects into an existing
    // controller and never provides one; getBindings is left untouched.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_applicationDownloadManager);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given
   * instance, satisfying its' dependencies.
   */
  @Override
  public void injectMembers(CollectionViewController object) {
    // The target fields have no access modifier in the controller, which lets this adapter in the
    // same package assign them directly. Each get() is called at injection time, so the scope the
    // graph gives a type decides whether controllers share an instance of it.
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._mediaManager = _mediaManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._applicationDownloadManager = _applicationDownloadManager.get();
  }
}
