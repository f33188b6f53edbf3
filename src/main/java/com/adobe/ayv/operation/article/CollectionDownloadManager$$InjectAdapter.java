/*
 * Fills the injectable fields of CollectionDownloadManager through the Dagger 1 runtime. attach
 * asks the linker for bindings of the three field types and for the superclass's members binding,
 * and getDependencies reports all four as members-injection dependencies. injectMembers then
 * copies each field's value into the target and hands the object to the superclass injector.
 * attach must run before injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager>
        implements MembersInjector<CollectionDownloadManager> {
    private Binding<AbstractEntityDownloadManager> supertype;
    private Binding<OperationFactory> _operationFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;

    public CollectionDownloadManager$$InjectAdapter() {
        // The null provide key and the members/ key make this binding inject fields into an
        // existing instance; it does not construct one.
        super(null, "members/com.adobe.ayv.operation.article.CollectionDownloadManager", false, CollectionDownloadManager.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.ayv.operation.OperationFactory", CollectionDownloadManager.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", CollectionDownloadManager.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class, getClass().getClassLoader());
        // The superclass is requested by its members/ key so that its own fields are filled by its
        // own adapter.
        supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/com.adobe.ayv.operation.article.AbstractEntityDownloadManager", CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionDownloadManager object) {
        object._operationFactory = _operationFactory.get();
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        // The superclass's fields are injected after this class's three fields are set.
        supertype.injectMembers(object);
    }
}
