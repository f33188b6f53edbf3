/*
 * Sets CardTemplate's static PersistenceManager field. attach requests the binding from the
 * linker, and inject, which must come after attach, stores the provided instance so that the
 * static getDao can later create the DAO from it.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CardTemplate$$StaticInjection extends StaticInjection
    {
        private Binding<PersistenceManager> _persistenceManager;

        @Override
        public void attach(Linker linker)
        {
            _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.adobe.ayv.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
        }

        @Override
        public void inject()
        {
            CardTemplate._persistenceManager = _persistenceManager.get();
        }
    }
