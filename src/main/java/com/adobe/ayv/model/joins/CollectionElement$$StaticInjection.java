/*
 * Fills the static _persistenceManager field of CollectionElement from the PersistenceManager
 * binding. attach must resolve the binding before inject runs, and CollectionElement.getDao needs
 * the field set before its first call.
 */
package com.adobe.ayv.model.joins;

import com.adobe.ayv.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.ayv.persistence.PersistenceManager",
        CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
