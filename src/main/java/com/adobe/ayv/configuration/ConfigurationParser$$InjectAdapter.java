package com.adobe.ayv.configuration;

import com.adobe.ayv.utils.BaseXmlParser;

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
 * allows com.adobe.ayv.configuration.ConfigurationParser to compile. Although the generated
 * code for {@link Inject @Inject} fields is public, the
 * generated code may be instantiated by a class loader that isn't the
 * application's primary class loader. Using a public binding class helps
 * the cases where the injectable type isn't visible to its dependencies.
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser> implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigurationParser$$InjectAdapter() {
    // The third argument true marks this binding as a singleton, matching the @Singleton
    // annotation on ConfigurationParser.
    super("com.adobe.ayv.configuration.ConfigurationParser", "members/com.adobe.ayv.configuration.ConfigurationParser", true, ConfigurationParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Only the members binding of the superclass is requested, because ConfigurationParser
    // declares no injected fields of its own.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.adobe.ayv.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies. For internal use only.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The superclass binding is listed as a members dependency rather than a get dependency,
    // because the constructor takes no arguments.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of ConfigurationParser.
   */
  @Override
  public ConfigurationParser get() {
    ConfigurationParser result = new ConfigurationParser();
    // Members are injected after construction, so the constructor cannot rely on anything
    // BaseXmlParser gets injected.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@link Inject @Inject} fields and methods in {@code
   * object}, recursively up its superclass hierarchy.
   */
  @Override
  public void injectMembers(ConfigurationParser object) {
    // This delegates entirely to the superclass binding, since this class adds no injectable
    // members.
    supertype.injectMembers(object);
  }
}
