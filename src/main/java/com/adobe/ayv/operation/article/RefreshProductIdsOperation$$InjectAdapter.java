/*
 * Fills the three injected fields of a RefreshProductIdsOperation instance, then hands the
 * instance to the members binding of Operation so the parent class fields are filled too. attach
 * must run before getDependencies or injectMembers, because it obtains all four bindings from the
 * Linker. getDependencies reports them so the graph can check them.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RefreshProductIdsOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the dependencies of RefreshProductIdsOperation
 * <li>Proxying injections of RefreshProductIdsOperation's members
 * </ul>
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation>
        implements MembersInjector<RefreshProductIdsOperation> {
    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<SettingsService> _settingsService;
    /**
     * Binding for the parent class's members. It is requested in library mode with the trailing
     * arguments false, true.
     */
    private Binding<Operation> supertype;

    public RefreshProductIdsOperation$$InjectAdapter() {
        // A members-only binding: with no provide key, it injects into instances created elsewhere
        // and never constructs one.
        super(null, "members/com.adobe.ayv.operation.article.RefreshProductIdsOperation", false,
                RefreshProductIdsOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService",
                RefreshProductIdsOperation.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils",
                RefreshProductIdsOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService",
                RefreshProductIdsOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation",
                RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(RefreshProductIdsOperation object) {
        // The subclass fields are assigned before the supertype binding injects the Operation
        // fields, and each get() returns the instance the graph provides for that type.
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
        supertype.injectMembers(object);
    }

}
