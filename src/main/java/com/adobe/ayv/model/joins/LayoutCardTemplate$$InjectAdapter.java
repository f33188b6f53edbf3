/*
 * Provides LayoutCardTemplate instances to Dagger through the package-private constructor. The
 * class has no injected instance members, so get only constructs and requests no bindings.
 */
package com.adobe.ayv.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate>
    implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("com.adobe.ayv.model.joins.LayoutCardTemplate",
          "members/com.adobe.ayv.model.joins.LayoutCardTemplate",
          false, LayoutCardTemplate.class);
  }

  @Override
  public LayoutCardTemplate get() {
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }
}
