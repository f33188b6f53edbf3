/*
 * Dagger members-injection binding for OperationProgressBar. attach resolves the ThreadUtils
 * binding through the linker, getDependencies reports it, and injectMembers copies its instance
 * into the bar's _threadUtils field. attach has to run first, because the binding field is null
 * until then.
 */
package com.adobe.ayv.collectionview.view;

import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar>
        implements MembersInjector<OperationProgressBar> {
    private Binding<ThreadUtils> _threadUtils;

    public OperationProgressBar$$InjectAdapter() {
        // Null provide key: this binding only injects fields and is not a singleton.
        super(null, "members/com.adobe.ayv.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
    }

    @Override
    public void attach(Linker linker) {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(OperationProgressBar object) {
        object._threadUtils = _threadUtils.get();
    }

}
