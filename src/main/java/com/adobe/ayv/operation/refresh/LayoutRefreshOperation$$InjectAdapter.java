/*
 * Dagger members injector for LayoutRefreshOperation. attach requests EntityFactory,
 * BackgroundExecutor and the EntityRefreshOperation members binding, and getDependencies registers
 * all three. injectMembers sets the two fields and then delegates up the chain through
 * EntityRefreshOperation to Operation.
 */
package com.adobe.ayv.operation.refresh;

import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for com.adobe.ayv.operation.refresh.LayoutRefreshOperation members.
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    super(null, "members/com.adobe.ayv.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/com.adobe.ayv.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LayoutRefreshOperation object) {
    // LayoutRefreshOperation declares its own _entityFactory, which hides the superclass field.
    // This line sets the subclass field, and the supertype call below sets the superclass one, so
    // each gets a value from its binding.
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    // This runs after the fields above are set, so the operation is fully injected only once the
    // whole chain returns.
    supertype.injectMembers(object);
  }

}
