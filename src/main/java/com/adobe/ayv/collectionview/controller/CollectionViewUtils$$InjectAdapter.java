/*
 * Supplies CollectionViewUtils instances to Dagger's object graph and fills their four injected
 * fields. The linker calls attach first to resolve bindings for the executor, entity factory,
 * settings service and entitlement service. getDependencies then reports those bindings so the
 * graph links them before get or injectMembers runs. get builds an instance with the no-argument
 * constructor and hands it to injectMembers.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionViewUtils$$InjectAdapter
        extends Binding<CollectionViewUtils>
        implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils>
{
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<EntitlementService> _entitlementService;

    public CollectionViewUtils$$InjectAdapter()
    {
        // Registers both the provide key and the members key for CollectionViewUtils, and the true
        // flag marks the binding as a singleton, matching the class's @Singleton annotation.
        super("com.adobe.ayv.collectionview.controller.CollectionViewUtils", "members/com.adobe.ayv.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", CollectionViewUtils.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", CollectionViewUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All four bindings go into the members set and none into the get set, because the
        // constructor takes no arguments and every dependency arrives through field injection.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entitlementService);
    }

    @Override
    public CollectionViewUtils get()
    {
        CollectionViewUtils result = new CollectionViewUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionViewUtils object)
    {
        // Each field reads its binding's current value, so injectMembers needs attach to have run
        // first; until then the binding fields are still null.
        object._executor = _executor.get();
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._entitlementService = _entitlementService.get();
    }
}
