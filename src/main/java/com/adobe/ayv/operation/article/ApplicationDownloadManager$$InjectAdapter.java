/*
 * Dagger provider for the ApplicationDownloadManager singleton. attach resolves the ThreadUtils
 * binding, getDependencies lists it as a constructor dependency, and get passes its instance to
 * the constructor.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements
                                                                                                        Provider<
                                                                                                                 ApplicationDownloadManager> {
    private Binding<ThreadUtils> threadUtils;

    /**
     * The singleton flag is true, so Dagger keeps one manager and every caller shares its stack.
     */
    public ApplicationDownloadManager$$InjectAdapter() {
        super("com.adobe.ayv.operation.article.ApplicationDownloadManager",
                "members/com.adobe.ayv.operation.article.ApplicationDownloadManager", true,
                ApplicationDownloadManager.class);
    }

    @Override
    public void attach(Linker linker) {
        threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils",
                ApplicationDownloadManager.class, getClass().getClassLoader());
    }

    /**
     * ThreadUtils goes into getBindings, not injectMembersBindings, because it is needed to
     * construct the object rather than to fill a field.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(threadUtils);
    }

    @Override
    public ApplicationDownloadManager get() {
        ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get());
        return result;
    }
}
