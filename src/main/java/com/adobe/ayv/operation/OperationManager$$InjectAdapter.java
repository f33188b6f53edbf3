/*
 * Dagger binding that supplies OperationManager by constructor injection: attach resolves the
 * BackgroundExecutor binding, getDependencies lists it among the get bindings, and get builds a
 * manager from the executor it provides.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with the @Singleton on the
    // class.
    super("com.adobe.ayv.operation.OperationManager", "members/com.adobe.ayv.operation.OperationManager", true, OperationManager.class);
  }

  @Override public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", OperationManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
  }

  @Override public OperationManager get() {
    OperationManager result = new OperationManager(executor.get());
    return result;
  }

}
