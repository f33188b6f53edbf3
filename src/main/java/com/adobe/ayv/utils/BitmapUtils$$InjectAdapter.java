/*
 * Lets the dependency injector obtain BitmapUtils by calling its no-argument constructor; the
 * class has no dependencies to resolve.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {
  public BitmapUtils$$InjectAdapter() {
    super("com.adobe.ayv.utils.BitmapUtils", "members/com.adobe.ayv.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }
}
