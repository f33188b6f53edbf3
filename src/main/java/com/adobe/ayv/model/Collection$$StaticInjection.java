/*
 * Fills Collection's static _persistenceManager from the object graph: attach resolves the
 * binding, and inject, which must follow it, copies the value into the field that
 * Collection.getDao reads when it first creates its DAO.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.ayv.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Collection._persistenceManager = _persistenceManager.get();
  }
}
