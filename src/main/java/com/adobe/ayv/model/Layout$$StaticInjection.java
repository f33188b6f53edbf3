/*
 * Fills the static `Layout._persistenceManager` field from the Dagger graph. `attach` looks up the
 * `PersistenceManager` binding and must run before `inject`, which stores the bound instance in
 * the static field that `Layout.getDao` reads.
 */
package com.adobe.ayv.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Layout$$StaticInjection extends StaticInjection
{
    private Binding<com.adobe.ayv.persistence.PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker)
    {
        _persistenceManager = (Binding<com.adobe.ayv.persistence.PersistenceManager>) linker
                .requestBinding(
                        "com.adobe.ayv.persistence.PersistenceManager",
                        Layout.class, getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        // _persistenceManager is injected on Layout
        Layout._persistenceManager = (_persistenceManager.get());
    }
}
