/*
 * Supplies DirectEntitlementService to the Dagger graph as a singleton with its four injected
 * fields. attach asks the linker for the bindings of HttpUtils, SettingsService, DeviceUtils and
 * DirectEntitlementParser. getDependencies reports all four as members-injection dependencies so
 * the graph can check them. get runs the no-argument constructor and then injectMembers, which
 * assigns each field from its binding. attach has to run before get or injectMembers, because
 * until then the four bindings are null.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DirectEntitlementService>} implementation which satisfies Dagger's
 * injection requirements.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService>
    implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // The true flag marks the binding as a singleton. The second key is the one used when members
    // are injected into an instance that already exists.
    super("com.adobe.ayv.entitlement.DirectEntitlementService", "members/com.adobe.ayv.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.adobe.ayv.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    DirectEntitlementService result = new DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementService object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    // The parser comes from its own singleton binding, so service instances in the graph share one
    // DirectEntitlementParser.
    object._xmlParser = _xmlParser.get();
  }

}
