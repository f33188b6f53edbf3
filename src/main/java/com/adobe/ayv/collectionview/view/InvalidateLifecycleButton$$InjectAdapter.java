/*
 * Dagger members-injection binding for InvalidateLifecycleButton. attach asks the linker for the
 * MemoryManager binding, getDependencies reports it, and injectMembers writes its instance into
 * the button's package-private field. attach must run before injectMembers, because the binding
 * field is null until then.
 */
package com.adobe.ayv.collectionview.view;

import com.adobe.ayv.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton>
        implements MembersInjector<InvalidateLifecycleButton> {
    private Binding<MemoryManager> _memoryManager;

    public InvalidateLifecycleButton$$InjectAdapter() {
        // The null provide key with a members key means this binding only injects fields and never
        // constructs the button; false marks it as not a singleton.
        super(null, "members/com.adobe.ayv.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
    }

    @Override
    public void attach(Linker linker) {
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.ayv.content.MemoryManager", InvalidateLifecycleButton.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_memoryManager);
    }

    @Override
    public void injectMembers(InvalidateLifecycleButton object) {
        object._memoryManager = _memoryManager.get();
    }

}
