/*
 * Dagger binding that provides StorageLocationFactory through its no-argument constructor; the
 * true flag makes it a singleton shared across the graph.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {
  public StorageLocationFactory$$InjectAdapter() {
    super("com.adobe.ayv.utils.StorageLocationFactory", "members/com.adobe.ayv.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }
}
