/*
 * Lets Dagger fill the two injected fields of a DpsDownloadRunnable. attach asks the linker for
 * the HttpUtils and LoggingService bindings, getDependencies reports both as members-injection
 * dependencies, and injectMembers copies each binding's instance into the runnable. attach must
 * run before injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.ayv.downloadmanager;

import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for Dagger which allows members-injection on DpsDownloadRunnable instances
 */
public final class DpsDownloadRunnable$$InjectAdapter extends Binding<DpsDownloadRunnable>
        implements MembersInjector<DpsDownloadRunnable> {

    private Binding<HttpUtils> _httpUtils;
    private Binding<LoggingService> _loggingService;

    public DpsDownloadRunnable$$InjectAdapter() {
        // No provide key is passed, only a members key, so this binding fills fields of an
        // existing runnable and never constructs one; false marks it as not a singleton.
        super(null, "members/com.adobe.ayv.downloadmanager.DpsDownloadRunnable", false,
                DpsDownloadRunnable.class);
    }

    @Override
    public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils",
                DpsDownloadRunnable.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService",
                DpsDownloadRunnable.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_loggingService);
    }

    @Override
    public void injectMembers(DpsDownloadRunnable object) {
        // The runnable's fields are package-private, so this adapter can assign them directly
        // because it is in the same package.
        object._httpUtils = _httpUtils.get();
        object._loggingService = _loggingService.get();
    }
}
