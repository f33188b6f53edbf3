/*
 * Lets Dagger build and fill Tile objects. attach resolves bindings for the signal factory and the
 * background executor, getDependencies lists both as member-injection dependencies, and
 * injectMembers assigns them to the Tile's package-visible instance fields. get constructs a Tile
 * with its no-argument constructor, which marks it as persisted, and then injects it. Both
 * bindings are null until attach runs, so attach must precede get and injectMembers.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects members of {@link Tile}.
 */
public final class Tile$$InjectAdapter extends Binding<Tile>
        implements MembersInjector<Tile>, Provider<Tile>
{
    private Binding<BackgroundExecutor> _executor;

    private Binding<SignalFactory> _signalFactory;

    public Tile$$InjectAdapter()
    {
        super("com.adobe.ayv.model.Tile",
              "members/com.adobe.ayv.model.Tile",
              NOT_SINGLETON,
              Tile.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Keys without the members/ prefix request the provided objects themselves.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory",
                                               Tile.class,
                                               getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor",
                                          Tile.class,
                                          getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both are member-injection dependencies because they are written into fields rather than
        // passed to a constructor.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
    }

    @Override
    public Tile get()
    {
        Tile result = new Tile();
        // get does not call postConstruct, so the returned Tile still has no change signal or
        // operation delegate.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Tile object)
    {
        // Writes the fields directly, which requires them to be visible within the package.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
    }
}
