/*
 * Dagger binding that lets the object graph both create a CollectionFragment and inject its four
 * dependency fields. attach resolves each dependency's binding by key, getDependencies reports
 * them as members-injection dependencies, and get or injectMembers then take one instance from
 * each binding. attach must run before injectMembers, since the binding fields are null until
 * then.
 */
package com.adobe.ayv.collectionview;

import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.collectionview.controller.CollectionViewUtils;
import com.adobe.ayv.collectionview.controller.ViewControllerFactory;
import com.adobe.ayv.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Class for injecting constructors and fields for the CollectionFragment class.
 *
 * @see com.adobe.ayv.collectionview.CollectionFragment
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
implements MembersInjector<CollectionFragment>, Provider<CollectionFragment> {
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<SignalFactory> _signalFactory;

    public CollectionFragment$$InjectAdapter() {
        // Registers the provide key and members key for CollectionFragment and marks it as not a
        // singleton, so each get call builds a new fragment.
        super("com.adobe.ayv.collectionview.CollectionFragment", "members/com.adobe.ayv.collectionview.CollectionFragment", false, CollectionFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.ayv.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", CollectionFragment.class, getClass().getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.ayv.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four dependencies go into the members set and none into the get set, because the
        // fragment's constructor takes no arguments.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_signalFactory);
    }

    @Override
    public CollectionFragment get() {
        // The fragment's constructor already injects itself from the application graph, so
        // injectMembers assigns these fields a second time.
        CollectionFragment result = new CollectionFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionFragment object) {
        // Assigns the fragment's fields directly, which requires them to stay package-visible and
        // this class to stay in the same package.
        object._controllerFactory = _controllerFactory.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._signalFactory = _signalFactory.get();
    }

}
