/*
 * Performs member injection for Entity through Dagger. attach() requests seven bindings from the
 * linker, getDependencies() reports them as members-injection dependencies, and injectMembers()
 * copies each binding's instance into the matching field of an Entity that already exists. attach
 * must run before the other two, because until then every binding field is null. It never
 * constructs an Entity, which fits Entity being abstract.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link Entity}.
 */
public final class Entity$$InjectAdapter extends Binding<Entity> implements MembersInjector<Entity> {
  /**
   * Each field holds the linker's binding, not the service itself; the service comes from get() at
   * injection time.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<ThreadUtils> _threadUtils;

  public Entity$$InjectAdapter() {
    // Passing null as the provide key means this adapter offers no way to obtain an Entity, only
    // to fill one given to it. It is registered under the members key.
    super(null, "members/com.adobe.ayv.model.Entity", false, Entity.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its class-name key and uses Entity.class as the
    // requesting type, with this class's loader.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", Entity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", Entity.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.ayv.operation.OperationFactory", Entity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", Entity.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", Entity.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.ayv.operation.VersionedEntityMimeTypes", Entity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", Entity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into the get set, because they only
    // fill fields and are not needed to construct anything.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(Entity object) {
    // The Entity fields have no access modifier, so only code in the same package can assign them
    // like this. The assignments are independent, so their order does not matter.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    object._threadUtils = _threadUtils.get();
  }
}
