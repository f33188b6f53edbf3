/*
 * Lets Dagger build PreferencesService. attach looks up the SharedPreferencesFactory binding by
 * key, getDependencies reports it, and get passes its value to the constructor. attach has to run
 * first, since the binding field is null until then.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
  
  public PreferencesService$$InjectAdapter() {
    super("com.adobe.ayv.utils.PreferencesService", "members/com.adobe.ayv.utils.PreferencesService", true, PreferencesService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // PreferencesService is named as the requester so a missing factory binding is reported
    // against it.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.ayv.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // Each call creates a new service from the factory binding's value.
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
