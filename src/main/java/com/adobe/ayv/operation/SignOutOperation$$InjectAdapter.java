/*
 * Dagger binding that both constructs and members-injects SignOutOperation. attach resolves the
 * authentication provider and Operation's members binding, and getDependencies lists them as
 * field-injection dependencies. get builds an instance through the no-argument constructor and
 * runs injectMembers on it. The singleton flag is false, so each get call yields a fresh
 * operation.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements
                                                                                   MembersInjector<SignOutOperation>,
                                                                                   Provider<SignOutOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation>              supertype;

    /**
     * Unlike the sign-in binding, this one has a provide key, because the no-argument constructor
     * lets Dagger create instances itself.
     */
    public SignOutOperation$$InjectAdapter() {
        super("com.adobe.ayv.operation.SignOutOperation", "members/com.adobe.ayv.operation.SignOutOperation", false,
                SignOutOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
                "com.adobe.ayv.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation",
                SignOutOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOutOperation get() {
        // Injection must follow construction, since the constructor leaves the provider field
        // unset and doWork calls it.
        SignOutOperation result = new SignOutOperation();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOutOperation object) {
        object._authenticationProvider = _authenticationProvider.get();
        supertype.injectMembers(object);
    }
}
