/*
 * Dagger binding that provides SharedPreferencesFactory through its no-argument constructor; the
 * true flag marks the binding as a singleton, so the graph reuses one instance.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.adobe.ayv.utils.SharedPreferencesFactory", "members/com.adobe.ayv.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }
}
