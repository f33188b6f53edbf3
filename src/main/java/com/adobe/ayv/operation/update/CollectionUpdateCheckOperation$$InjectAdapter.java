/*
 * Fills the injected fields of a CollectionUpdateCheckOperation through Dagger. attach asks the
 * linker for the helper binding and for the members binding of EntityUpdateCheckOperation.
 * getDependencies reports both as members-injection dependencies. injectMembers sets the helper
 * field and then delegates to the parent's adapter. attach has to run before injectMembers,
 * because both bindings stay null until then.
 */
package com.adobe.ayv.operation.update;

import com.adobe.ayv.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // The provide key is null, so this binding only injects fields into objects built elsewhere
    // with their constructor; it never creates instances itself.
    super(null, "members/com.adobe.ayv.operation.update.CollectionUpdateCheckOperation", false, CollectionUpdateCheckOperation.class);
  }

  @Override
  public void attach(final Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.adobe.ayv.operation.helpers.CollectionDependencyHelper", CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.adobe.ayv.operation.update.EntityUpdateCheckOperation", CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(final CollectionUpdateCheckOperation object) {
    object._helper = _helper.get();
    // Delegating to the supertype binding fills the fields declared by EntityUpdateCheckOperation;
    // without this step they would stay null and doWork would fail.
    supertype.injectMembers(object);
  }

}
