/*
 * Fills the injected fields of a SharedResourcePurgeOperation that was built elsewhere with its
 * own constructor argument. attach resolves the FileUtils binding and the field injector of
 * AbstractPurgeOperation. injectMembers sets _fileUtils and then delegates to the supertype, so
 * inherited injected fields are filled too.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} for {@code com.adobe.ayv.operation.purge.SharedResourcePurgeOperation}
 *
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // A null provide key means the graph cannot construct this type itself and only member
    // injection is offered. The false flag marks it as not a singleton.
    super(null, "members/com.adobe.ayv.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", SharedResourcePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.adobe.ayv.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into injectMembersBindings because they fill fields of an existing object
    // rather than supply constructor arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
