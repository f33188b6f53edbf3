/*
 * Supplies CollectionElement instances to Dagger. attach looks up the SignalFactory and
 * BackgroundExecutor bindings by key, and getDependencies reports both as members-injection
 * dependencies. get builds an element through the package-private constructor and then fills its
 * two injected fields through injectMembers. attach must run before get or injectMembers, since
 * both read the bindings it stores.
 */
package com.adobe.ayv.model.joins;

import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement>
    implements Provider<CollectionElement>, MembersInjector<CollectionElement> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public CollectionElement$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so every get() call builds a new
    // element.
    super("com.adobe.ayv.model.joins.CollectionElement",
          "members/com.adobe.ayv.model.joins.CollectionElement",
          false, CollectionElement.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory",
        CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor",
        CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override
  public CollectionElement get() {
    // The no-argument constructor marks the element as already persisted. postConstruct is not
    // called here, so _changedSignal stays null after get() returns.
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
