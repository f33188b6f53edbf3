/*
 * Connects ViewFactory to the Dagger object graph as a singleton with five injected fields. attach
 * asks the Linker for a binding of each dependency type. getDependencies reports those bindings as
 * member-injection needs so the graph can link them. get builds the factory and fills its fields
 * through injectMembers. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.adobe.ayv.utils.factories;

import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;

  public ViewFactory$$InjectAdapter() {
    super("com.adobe.ayv.utils.factories.ViewFactory", "members/com.adobe.ayv.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  /**
   * Each request is keyed by the fully qualified type name and names ViewFactory as the class that
   * needs it.
   */
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.ayv.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
  }

  /**
   * All five go into injectMembersBindings and none into getBindings, because ViewFactory is built
   * with an empty constructor and receives its dependencies only through fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ViewFactory get() {
    ViewFactory result    = new ViewFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Writes straight into ViewFactory's package-private fields, which works only because this class
   * shares its package.
   */
  @Override
  public void injectMembers(ViewFactory object) {
    object._entitlementService = _entitlementService.get();
    object._authModel = _authModel.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
  }
}
