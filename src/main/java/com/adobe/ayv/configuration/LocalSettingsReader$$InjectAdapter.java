package com.adobe.ayv.configuration;

import android.content.Context;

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
 * allows com.adobe.ayv.configuration.LocalSettingsReader to compile. Although the generated
 * code for {@link Inject @Inject} fields is public, the
 * generated code may be instantiated by a class loader that isn't the
 * application's primary class loader. Using a public binding class helps
 * the cases where the injectable type isn't visible to its dependencies.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  /**
   * The only dependency is the constructor's Context argument.
   */
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, matching the annotation on
    // LocalSettingsReader.
    super("com.adobe.ayv.configuration.LocalSettingsReader", "members/com.adobe.ayv.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies. For internal use only.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a get binding because it is a constructor argument. There are no injected fields,
    // so this adapter does not implement MembersInjector.
    getBindings.add(context);
  }

  /**
   * Returns a fully injected instance of LocalSettingsReader.
   */
  @Override
  public LocalSettingsReader get() {
    // The Context is resolved at construction time and passed straight to the constructor.
    LocalSettingsReader result = new LocalSettingsReader(context.get());
    return result;
  }
}
