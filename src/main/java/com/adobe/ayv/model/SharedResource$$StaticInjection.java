/*
 * Fills the two static @Inject fields of SharedResource, the signal factory and the persistence
 * manager. attach looks up both bindings by key through the linker, and inject later copies their
 * values into the static fields, so attach must come first. SharedResource.getDao and the field
 * initializer that creates each instance's change signal read these statics, so inject must run
 * before either is used.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection for the static fields of {@link SharedResource}.
 */
public final class SharedResource$$StaticInjection extends StaticInjection
{
    private Binding<SignalFactory> _signalFactory;

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Keys without the members/ prefix request provided instances, not field injectors.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory",
                                               SharedResource.class,
                                               getClass().getClassLoader());
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.ayv.persistence.PersistenceManager",
                                                    SharedResource.class,
                                                    getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        // Assigns the statics directly, which is why they are package-visible in SharedResource.
        SharedResource._signalFactory = _signalFactory.get();
        SharedResource._persistenceManager = _persistenceManager.get();
    }
}
