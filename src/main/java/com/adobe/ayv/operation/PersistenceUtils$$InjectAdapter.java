/*
 * Dagger binding for PersistenceUtils, marked singleton by the true flag, whose get builds it
 * through the no-argument constructor with no dependencies to link.
 */
package com.adobe.ayv.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    super("com.adobe.ayv.operation.PersistenceUtils", "members/com.adobe.ayv.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  @Override public PersistenceUtils get() {
    PersistenceUtils result = new PersistenceUtils();
    return result;
  }

}
