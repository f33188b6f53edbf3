package com.adobe.ayv.model;

import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the {@code @Inject} annotated fields of
 * {@link CollectionChunks}.
 */
@SuppressWarnings("all")
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks>
        implements MembersInjector<CollectionChunks>
{
    /**
     * Covers only the instance fields; the static fields are set by
     * CollectionChunks$$StaticInjection.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<DatabaseUtils> _databaseUtils;

    public CollectionChunks$$InjectAdapter() {
        // The null provide key makes this a members-only binding. Instances are created with new,
        // and their fields are injected afterwards.
        super(null, "members/com.adobe.ayv.model.CollectionChunks", false, com.adobe.ayv.model.CollectionChunks.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker)
    {
        // These keys must equal the fully qualified names bound in the modules.
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding(
            "com.adobe.ayv.model.factory.EntityFactory", com.adobe.ayv.model.CollectionChunks.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding(
            "com.adobe.ayv.utils.DatabaseUtils", com.adobe.ayv.model.CollectionChunks.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings for the instance's dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_databaseUtils);
    }

    /**
     * Injects the {@code @Inject} annotated fields of the provided instance.
     */
    @Override
    public void injectMembers(CollectionChunks object)
    {
        // attach must have run first, or these bindings are still null.
        object._entityFactory = _entityFactory.get();
        object._databaseUtils = _databaseUtils.get();
    }

}
