/*
 * Builds AuthenticationModel instances for Dagger from four dependencies. SignalFactory and
 * AuthenticationProvider are constructor arguments, while OperationFactory and BackgroundExecutor
 * are set on fields afterwards. attach resolves all four bindings through the Linker,
 * getDependencies splits them into constructor and field sets, and get builds the object and then
 * calls injectMembers. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package com.adobe.ayv.auth;

import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection code for AuthenticationModel objects.
 *
 */
public final class AuthenticationModel$$InjectAdapter
    extends Binding<AuthenticationModel>
    implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel>
{
    private Binding<OperationFactory> operationFactoryBinding;
	private Binding<BackgroundExecutor> executorBinding;
    private Binding<AuthenticationProvider> authenticationProviderBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    public AuthenticationModel$$InjectAdapter()
    {
        super("com.adobe.ayv.auth.AuthenticationModel", "members/com.adobe.ayv.auth.AuthenticationModel", true, AuthenticationModel.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified name of the dependency type, requested on behalf of
        // AuthenticationModel with this adapter's class loader.
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
        authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.adobe.ayv.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
        operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.adobe.ayv.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
		executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings)
    {
        // Constructor arguments go in the first set and field dependencies in the second, matching
        // how get and injectMembers use them.
        bindings.add(signalFactoryBinding);
        bindings.add(authenticationProviderBinding);
        
        injectMembersBindings.add(operationFactoryBinding);
        injectMembersBindings.add(executorBinding);
    }

    @Override
    public AuthenticationModel get()
    {
        // The constructor runs before injectMembers, so during construction, including when it
        // adds its handler to the provider's signal, _operationFactory and _executor are still
        // null.
        final AuthenticationModel result = new AuthenticationModel(signalFactoryBinding.get(), authenticationProviderBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationModel object)
    {
        // signIn and signOut use both fields, so they work only after this method has run.
        object._operationFactory = operationFactoryBinding.get();
        object._executor = executorBinding.get();
    }
}
