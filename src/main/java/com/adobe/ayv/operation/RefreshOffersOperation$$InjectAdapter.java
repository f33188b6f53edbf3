/*
 * Dagger members-injection binding for RefreshOffersOperation. attach resolves the entitlement
 * service binding and Operation's members binding, and getDependencies reports both. injectMembers
 * then fills the field and delegates to Operation's injection. attach must run before
 * injectMembers, because both bindings stay null until then.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements
                                                                                                 MembersInjector<
                                                                                                          RefreshOffersOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation>          supertype;

    /**
     * The provide key is null, so this binding never constructs the operation; it only injects
     * fields into instances that callers build with their ContentElement.
     */
    public RefreshOffersOperation$$InjectAdapter() {
        super(null, "members/com.adobe.ayv.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.adobe.ayv.entitlement.EntitlementService", RefreshOffersOperation.class,
                getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation",
                RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    /**
     * The subclass field is set first, then the supertype binding fills the fields declared on
     * Operation.
     */
    @Override
    public void injectMembers(RefreshOffersOperation object) {
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }
}
