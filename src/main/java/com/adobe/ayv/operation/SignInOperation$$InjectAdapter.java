/*
 * Dagger members-injection binding for SignInOperation. attach looks up the authentication
 * provider binding and Operation's members binding, and getDependencies reports both.
 * injectMembers sets the provider, then hands the object to Operation's injection.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements
                                                                                  MembersInjector<SignInOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation>              supertype;

    /**
     * With a null provide key, this binding never creates a SignInOperation; callers construct it
     * with credentials and pass it in for field injection.
     */
    public SignInOperation$$InjectAdapter() {
        super(null, "members/com.adobe.ayv.operation.SignInOperation", false, SignInOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
                "com.adobe.ayv.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation",
                SignInOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    /**
     * Requires attach to have run first, otherwise both bindings are still null.
     */
    @Override
    public void injectMembers(SignInOperation object) {
        object._authenticationProvider = _authenticationProvider.get();
        supertype.injectMembers(object);
    }
}
