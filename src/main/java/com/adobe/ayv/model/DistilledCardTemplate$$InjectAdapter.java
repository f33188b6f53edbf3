/*
 * Supplies DistilledCardTemplate instances to Dagger by calling the no-argument constructor on
 * every get(). The static SignalFactory must therefore be injected before the first call.
 */
package com.adobe.ayv.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {

  public DistilledCardTemplate$$InjectAdapter() {
    super("com.adobe.ayv.model.DistilledCardTemplate", "members/com.adobe.ayv.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    // A new instance on every call, so no two callers share a template or its signal.
    DistilledCardTemplate result = new DistilledCardTemplate();

    return result;
  }

}
