/*
 * Dagger binding that builds EntityFactory objects and fills their two injected fields. attach
 * must run first, because it asks the linker for the ObjectGraph and SettingsService bindings that
 * injectMembers later reads. getDependencies reports both as members-injection dependencies so the
 * graph resolves them before use. get calls the no-argument constructor and then injects the
 * fields.
 */
package com.adobe.ayv.model.factory;

import com.adobe.ayv.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link EntityFactory}, which supports field injection.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
        implements MembersInjector<EntityFactory>, Provider<EntityFactory> {
    private Binding<ObjectGraph> _applicationGraph;
    private Binding<SettingsService> _settingsService;

    public EntityFactory$$InjectAdapter() {
        // Passes the provide key, the members key, the singleton flag set to true to match
        // @Singleton on EntityFactory, and the class that requires the binding.
        super("com.adobe.ayv.model.factory.EntityFactory",
                "members/com.adobe.ayv.model.factory.EntityFactory", true, EntityFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph",
                EntityFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker
                .requestBinding("com.adobe.ayv.configuration.SettingsService",
                        EntityFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_applicationGraph);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public EntityFactory get() {
        EntityFactory result = new EntityFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EntityFactory object) {
        // Writes the factory's package-private fields directly, which works because this adapter
        // sits in the same package.
        object._applicationGraph = _applicationGraph.get();
        object._settingsService = _settingsService.get();
    }
}
