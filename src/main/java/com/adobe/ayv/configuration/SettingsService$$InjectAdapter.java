package com.adobe.ayv.configuration;

import com.adobe.ayv.utils.BackdoorUtils;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding is a mapping from a key (type and optional annotation) to the
 * code to create and inject values for that key. This class includes a
 * reference to dependent bindings.
 *
 * <p>This class is public because it is used by generated code. This
 * allows com.adobe.ayv.configuration.SettingsService to compile. Although the generated
 * code for {@link Inject @Inject} fields is public, the
 * generated code may be instantiated by a class loader that isn't the
 * application's primary class loader. Using a public binding class helps
 * the cases where the injectable type isn't visible to its dependencies.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  /**
   * There is one binding per constructor parameter, in the same order.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;

  public SettingsService$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, so the constructor, and the
    // background fetch it starts, run once per graph.
    super("com.adobe.ayv.configuration.SettingsService", "members/com.adobe.ayv.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.adobe.ayv.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.ayv.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    // BackdoorUtils is requested because the constructor declares it as a parameter.
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.adobe.ayv.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("com.adobe.ayv.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies. For internal use only.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All are get bindings because SettingsService uses only constructor injection. There are no
    // injected fields, so this adapter does not implement MembersInjector.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
  }

  /**
   * Returns a fully injected instance of SettingsService.
   */
  @Override
  public SettingsService get() {
    // Arguments must follow the constructor's parameter order exactly. Constructing the service
    // also registers the network handler and queues the endpoint fetch.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get());
    return result;
  }
}
