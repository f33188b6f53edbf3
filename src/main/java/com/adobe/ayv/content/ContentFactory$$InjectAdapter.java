/*
 * Dagger 1 binding for ContentFactory that fills its three injected fields: attach looks up the
 * bindings by key, getDependencies reports them as member-injection dependencies, and get builds
 * an instance with the no-arg constructor and then fills the fields through injectMembers. attach
 * must run before get or injectMembers, since both dereference the bindings it stores.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
    private Binding<RendererFactory> _rendererFactory;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;

    public ContentFactory$$InjectAdapter() {
        // Registers both the provide key and the members key for ContentFactory and passes true
        // for the singleton flag, matching the class's @Singleton annotation.
        super("com.adobe.ayv.content.ContentFactory", "members/com.adobe.ayv.content.ContentFactory", true, ContentFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.ayv.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.ayv.utils.ActivityLifecycleService", ContentFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set and none into the get set, because the constructor
        // takes no arguments and every dependency arrives by field injection.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
    }

    @Override
    public ContentFactory get() {
        ContentFactory result = new ContentFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ContentFactory object) {
        object._rendererFactory = _rendererFactory.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
    }
}
