/*
 * Fills Tile's static persistence manager, which Tile.getDao needs to create its DAO; attach looks
 * up the binding through the linker and inject later assigns its value, so attach must run first.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection for the static fields of {@link Tile}.
 */
public final class Tile$$StaticInjection extends StaticInjection
{
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.ayv.persistence.PersistenceManager",
                                                    Tile.class,
                                                    getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        // Must happen before the first getDao call, which dereferences this field.
        Tile._persistenceManager = _persistenceManager.get();
    }
}
