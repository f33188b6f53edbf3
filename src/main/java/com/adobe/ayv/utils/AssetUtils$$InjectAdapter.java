/*
 * Lets the dependency injector build AssetUtils. attach looks up the android.content.Context
 * binding through the Linker, getDependencies reports it as the sole constructor dependency, and
 * get passes its value into the AssetUtils constructor.
 */
package com.adobe.ayv.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.adobe.ayv.utils.AssetUtils", "members/com.adobe.ayv.utils.AssetUtils", true, AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    // Requires attach to have run first, otherwise the context binding is still null.
    AssetUtils result = new AssetUtils(context.get());
    return result;
  }
}
