/*
 * Dagger members injector for SharedResourcesDownloadOperationBucket. attach looks up the
 * OperationFactory binding and the OperationBucket members binding. injectMembers sets
 * _operationFactory before injecting the base class's members. attach must have run first, since
 * both bindings are null until then.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.OperationBucket;
import com.adobe.ayv.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector<T>} implementation which injects dependencies into the
 * {@code members/com.adobe.ayv.operation.article.SharedResourcesDownloadOperationBucket} type,
 * installing the type's dependencies.
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> _superBinding;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    // With a null provide key this binding only injects members into a bucket built elsewhere;
    // false means it is not a singleton.
    super(null, "members/com.adobe.ayv.operation.article.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  @Override public void attach(Linker linker) {
      _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.ayv.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
      // mustHaveInjections false lets the base binding resolve even if OperationBucket has no
      // injected members.
      _superBinding = (Binding<OperationBucket>) linker.requestBinding("members/com.adobe.ayv.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_superBinding);
  }

  @Override public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    _superBinding.injectMembers(object);
  }

}
