/*
 * Supplies `Layout` objects to Dagger's object graph and fills their injected fields. `attach`
 * looks up, through the `Linker`, bindings for the entity parser, the entity factory and the
 * signal factory. It also requests a members-only binding for the `Entity` superclass.
 * `getDependencies` reports all four as member-injection dependencies. `get` builds a `Layout`
 * with its no-argument constructor and passes it to `injectMembers`, so `attach` must have run
 * first, or the binding fields are still null.
 */
package com.adobe.ayv.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.ayv.model.Layout}
 */
public final class Layout$$InjectAdapter extends Binding<com.adobe.ayv.model.Layout>
        implements
            MembersInjector<com.adobe.ayv.model.Layout>,
            Provider<com.adobe.ayv.model.Layout>
{
    private Binding<com.adobe.ayv.utils.EntityDeliveryServiceParser> _entityParser;
    private Binding<com.adobe.ayv.model.factory.EntityFactory> _entityFactory;
    private Binding<com.adobe.ayv.signal.SignalFactory> _signalFactory;
    private Binding<com.adobe.ayv.model.Entity> supertype;

    public Layout$$InjectAdapter()
    {
        // The first key serves requests for a `Layout` and the second serves member injection
        // only. `NOT_SINGLETON` makes every `get` call build a new instance.
        super("com.adobe.ayv.model.Layout",
                "members/com.adobe.ayv.model.Layout",
                NOT_SINGLETON, com.adobe.ayv.model.Layout.class);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void attach(Linker linker)
    {
        _entityParser = (Binding<com.adobe.ayv.utils.EntityDeliveryServiceParser>) linker
                .requestBinding(
                        "com.adobe.ayv.utils.EntityDeliveryServiceParser",
                        Layout.class, getClass().getClassLoader());
        _entityFactory = (Binding<com.adobe.ayv.model.factory.EntityFactory>) linker
                .requestBinding(
                        "com.adobe.ayv.model.factory.EntityFactory",
                        Layout.class, getClass().getClassLoader());
        _signalFactory = (Binding<com.adobe.ayv.signal.SignalFactory>) linker
                .requestBinding("com.adobe.ayv.signal.SignalFactory",
                        Layout.class, getClass().getClassLoader());
        // The "members/" key asks only for field injection into an existing `Entity`, not for
        // constructing one. The inherited fields are filled through this binding.
        supertype = (Binding<com.adobe.ayv.model.Entity>) linker
                .requestBinding(
                        "members/com.adobe.ayv.model.Entity",
                        Layout.class, getClass().getClassLoader(), false,
                        true);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency goes into the members set, since `Layout` is built with its plain
        // constructor and all four are used only to fill fields.
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public com.adobe.ayv.model.Layout get()
    {
        // The object is built with the no-argument constructor and then filled. Callers of `get`
        // therefore receive a fully injected `Layout`.
        com.adobe.ayv.model.Layout result = new com.adobe.ayv.model.Layout();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void injectMembers(com.adobe.ayv.model.Layout object)
    {
        // Each `get` on a dependency binding yields the value stored in the package-visible field
        // on `Layout`.
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        object._signalFactory = _signalFactory.get();
        // The superclass fields are filled after this class's own fields, so every `@Inject` field
        // declared on `Entity` is also set before the object is returned.
        supertype.injectMembers(object);
    }

}
