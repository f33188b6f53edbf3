package com.adobe.ayv.configuration;

import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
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
 * allows com.adobe.ayv.configuration.ConfigurationService to compile. Although the generated
 * code for {@link Inject @Inject} fields is public, the
 * generated code may be instantiated by a class loader that isn't the
 * application's primary class loader. Using a public binding class helps
 * the cases where the injectable type isn't visible to its dependencies.
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  public ConfigurationService$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, matching the annotation on
    // ConfigurationService.
    super("com.adobe.ayv.configuration.ConfigurationService", "members/com.adobe.ayv.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names with no qualifier annotation, so each field gets the
    // plain binding for its type.
    _configParser = (Binding<ConfigurationParser>) linker.requestBinding("com.adobe.ayv.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.ayv.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies. For internal use only.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings rather than getBindings, because the constructor takes
    // no parameters and every dependency is a field.
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Returns a fully injected instance of ConfigurationService.
   */
  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    // Fields are assigned only after the constructor returns, so the constructor must not use
    // them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link Inject @Inject} fields and methods in {@code
   * object}, recursively up its superclass hierarchy.
   */
  @Override
  public void injectMembers(ConfigurationService object) {
    // The fields are package-private and assigned directly, which requires this adapter to live in
    // the same package.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }
}
