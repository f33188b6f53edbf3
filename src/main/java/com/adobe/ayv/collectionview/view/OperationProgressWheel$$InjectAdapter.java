/*
 * Dagger members-injection binding for OperationProgressWheel. attach resolves the ThreadUtils
 * binding and the members binding of the superclass ProgressWheel. getDependencies reports both.
 * injectMembers sets _threadUtils and then delegates to the superclass binding, so fields declared
 * in ProgressWheel are injected too. attach must run before injectMembers.
 */
package com.adobe.ayv.collectionview.view;

import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel>
        implements MembersInjector<OperationProgressWheel> {
    private Binding<ProgressWheel> supertype;
    private Binding<ThreadUtils> _threadUtils;

    public OperationProgressWheel$$InjectAdapter() {
        super(null, "members/com.adobe.ayv.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
    }

    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
        // Requests the superclass's members key, not a provider, because only its fields need
        // injecting.
        supertype = (Binding<ProgressWheel>) linker.requestBinding("members/com.adobe.ayv.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(OperationProgressWheel object) {
        object._threadUtils = _threadUtils.get();
        // Runs after this class's own field is set, passing the same object on for the inherited
        // fields.
        supertype.injectMembers(object);
    }

}
