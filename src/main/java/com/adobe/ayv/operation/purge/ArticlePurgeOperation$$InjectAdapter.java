/*
 * Dagger members-injection binding for ArticlePurgeOperation. attach resolves the FileUtils
 * binding and the superclass members binding. injectMembers then sets the operation's FileUtils
 * field and hands the object to the supertype binding. attach must run before getDependencies or
 * injectMembers, since both read the bindings it stores.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code com.adobe.ayv.operation.purge.ArticlePurgeOperation}.
 */
public final class ArticlePurgeOperation$$InjectAdapter extends Binding<ArticlePurgeOperation> implements MembersInjector<ArticlePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public ArticlePurgeOperation$$InjectAdapter() {
    // The null provide key means this binding only injects members into existing instances and
    // never constructs them.
    super(null, "members/com.adobe.ayv.operation.purge.ArticlePurgeOperation", false, ArticlePurgeOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", ArticlePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.adobe.ayv.operation.purge.AbstractPurgeOperation", ArticlePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticlePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
