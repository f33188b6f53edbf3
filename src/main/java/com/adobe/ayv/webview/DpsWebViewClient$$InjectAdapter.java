/*
 * Dagger members-injection binding that fills the two injected fields of DpsWebViewClient. attach
 * resolves bindings for NetworkUtils and SharedResourceUtils through the Linker, getDependencies
 * reports them as members-injection dependencies, and injectMembers copies their current instances
 * into the client. attach has to run before injectMembers, because both binding fields stay null
 * until then.
 */
package com.adobe.ayv.webview;

import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding adapter that injects the members of {@link DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient> {
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public DpsWebViewClient$$InjectAdapter() {
        // A null provide key with only a members key means this binding injects fields into an
        // existing object but never constructs one; false marks it as not a singleton.
        super(null, "members/com.adobe.ayv.webview.DpsWebViewClient", false, DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.ayv.utils.NetworkUtils", DpsWebViewClient.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.ayv.utils.SharedResourceUtils", DpsWebViewClient.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(DpsWebViewClient object) {
        // The fields are package-private in DpsWebViewClient, which lets this adapter in the same
        // package assign them directly.
        object._networkUtils = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
