/*
 * Dagger members injector for CollectionRefreshOperation. attach looks up the
 * CollectionDependencyHelper binding and the EntityRefreshOperation members binding, and
 * getDependencies reports both to the linker. injectMembers fills _helper and then hands the same
 * object to the superclass injector. attach must run before injectMembers, because both binding
 * fields stay null until then.
 */
package com.adobe.ayv.operation.refresh;

import com.adobe.ayv.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for com.adobe.ayv.operation.refresh.CollectionRefreshOperation members.
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding fills the fields of
    // an operation built by its constructor rather than creating one.
    super(null, "members/com.adobe.ayv.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.adobe.ayv.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/com.adobe.ayv.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionRefreshOperation object) {
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }

}
