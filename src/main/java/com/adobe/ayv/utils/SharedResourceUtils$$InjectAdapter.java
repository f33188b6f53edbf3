/*
 * Dagger binding that provides SharedResourceUtils by calling its no-argument constructor, marked
 * as a singleton so the graph reuses one instance.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils> implements Provider<SharedResourceUtils> {
  public SharedResourceUtils$$InjectAdapter() {
    super("com.adobe.ayv.utils.SharedResourceUtils", "members/com.adobe.ayv.utils.SharedResourceUtils", true, SharedResourceUtils.class);
  }

  @Override
  public SharedResourceUtils get() {
    SharedResourceUtils result = new SharedResourceUtils();
    return result;
  }
}
