/*
 * Fills DistilledCardTemplate's static SignalFactory field through Dagger. attach() first asks the
 * linker for the SignalFactory binding, then inject() copies that binding's instance into the
 * static field, so attach must run first.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of DistilledCardTemplate.
 */
public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", com.adobe.ayv.model.DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Every DistilledCardTemplate constructor reads this field, so this must run before any
    // template is created.
    com.adobe.ayv.model.DistilledCardTemplate._signalFactory = (com.adobe.ayv.signal.SignalFactory) _signalFactory.get();
  }
}
