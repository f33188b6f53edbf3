package com.adobe.ayv.operation.helpers;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that constructs {@link CollectionDependencyHelper} and injects its fields.
 */
public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public CollectionDependencyHelper$$InjectAdapter() {
    // Keys are the fully qualified class name, plain and with "members/". Moving or renaming the
    // class means changing both. true marks the binding singleton, matching @Singleton on the
    // class.
    super("com.adobe.ayv.operation.helpers.CollectionDependencyHelper", "members/com.adobe.ayv.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key string must equal the fully qualified name of the injected field's type.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.ayv.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally to retrieve a list of dependencies of an object.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five are field dependencies, since the helper has a no-arg constructor. None go into
    // getBindings.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public CollectionDependencyHelper get() {
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Called with an already constructed instance that is in need of
   * injecting. The binding is responsible for injecting any direct
   * dependencies of the target's type via field or method injection.
   */
  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // Works because the fields are package-private and this binding is in the same package. Making
    // them private breaks injection.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
  }

}
