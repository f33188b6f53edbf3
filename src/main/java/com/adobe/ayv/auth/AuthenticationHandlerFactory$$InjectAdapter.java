/*
 * Builds AuthenticationHandlerFactory instances for Dagger and fills their _applicationGraph field
 * with the application's ObjectGraph. attach resolves the ObjectGraph binding, getDependencies
 * reports it as a field dependency, and get calls the no-argument constructor and then
 * injectMembers. attach must run before get or injectMembers, or _applicationGraph is still null.
 */
package com.adobe.ayv.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection code for AuthenticationHandlerFactory objects.
 *
 */
public final class AuthenticationHandlerFactory$$InjectAdapter
    extends Binding<AuthenticationHandlerFactory>
    implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory>
{
    private Binding<ObjectGraph> _applicationGraph;

    public AuthenticationHandlerFactory$$InjectAdapter()
    {
        // The true flag marks the binding as a singleton, matching the class's @Singleton.
        super("com.adobe.ayv.auth.AuthenticationHandlerFactory", "members/com.adobe.ayv.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings)
    {
        // The graph is injected into a field, not passed to the constructor, so it goes only in
        // the members set.
        injectMembersBindings.add(_applicationGraph);
    }

    @Override
    public AuthenticationHandlerFactory get()
    {
        final AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationHandlerFactory object)
    {
        object._applicationGraph = _applicationGraph.get();
    }
}
