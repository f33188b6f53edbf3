/*
 * Supplies SharedResource instances to Dagger's object graph. attach asks the linker for the
 * members binding of Entity, and getDependencies reports it as a member-injection dependency. get
 * builds an instance with the package-private no-argument constructor and passes it to
 * injectMembers, which hands all field injection to that Entity binding. The binding field stays
 * null until attach runs, so attach must come before get or injectMembers.
 */
package com.adobe.ayv.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects members of {@link SharedResource}.
 */
public final class SharedResource$$InjectAdapter extends Binding<SharedResource>
    implements MembersInjector<SharedResource>, Provider<SharedResource>
{
    /**
     * Only binding this adapter holds; no SharedResource instance field is injected directly here.
     */
    private Binding<Entity> supertype;

    public SharedResource$$InjectAdapter()
    {
        super("com.adobe.ayv.model.SharedResource",
              "members/com.adobe.ayv.model.SharedResource",
              NOT_SINGLETON,
              SharedResource.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // The members/ key asks for Entity's field injector rather than a way to construct an
        // Entity.
        supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.ayv.model.Entity",
                                          SharedResource.class,
                                          getClass().getClassLoader(),
                                          false,
                                          true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(supertype);
    }

    @Override
    public SharedResource get()
    {
        SharedResource result = new SharedResource();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SharedResource object)
    {
        // Fills the fields SharedResource inherits from Entity; the static @Inject fields of
        // SharedResource are filled by the static injection instead.
        supertype.injectMembers(object);
    }
}
