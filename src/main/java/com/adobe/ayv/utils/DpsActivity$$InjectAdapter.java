/*
 * Members-only Dagger binding for DpsActivity: attach() resolves PurchasingService by key,
 * getDependencies() lists it, and injectMembers() sets the activity's field. attach() must run
 * before injectMembers().
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {

    private Binding<PurchasingService> _purchasingService;

    public DpsActivity$$InjectAdapter() {
        // A null provide key and a false singleton flag mean this binding can only inject fields
        // into an existing activity. It has no get() to construct one.
        super(null, "members/com.adobe.ayv.utils.DpsActivity", false, DpsActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.adobe.ayv.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purchasingService);
    }

    @Override
    public void injectMembers(DpsActivity object) {
        object._purchasingService = _purchasingService.get();
    }
}
