/*
 * Lets the dependency injector obtain BackdoorUtils; get simply calls the no-argument constructor,
 * since the class has no injected dependencies.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {
  public BackdoorUtils$$InjectAdapter() {
    super("com.adobe.ayv.utils.BackdoorUtils", "members/com.adobe.ayv.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  @Override
  public BackdoorUtils get() {
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }
}
