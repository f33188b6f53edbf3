/*
 * Dagger members injector for SharedResourceJsonDownloadOperation. attach resolves the
 * EntitlementService binding and the FileListDownloadOperation members binding. injectMembers
 * fills _entitlementService and then the base class's injected members. attach must run before
 * injectMembers, since both bindings are null until then.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector<T>} implementation which injects dependencies into the
 * {@code members/com.adobe.ayv.operation.article.SharedResourceJsonDownloadOperation} type,
 * installing the type's dependencies.
 */
public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileListDownloadOperation> _superBinding;

  public SharedResourceJsonDownloadOperation$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs the
    // operation, which is built through its own constructor; false marks it as not a singleton.
    super(null, "members/com.adobe.ayv.operation.article.SharedResourceJsonDownloadOperation", false, SharedResourceJsonDownloadOperation.class);
  }

  @Override public void attach(Linker linker) {
      _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
      _superBinding = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.adobe.ayv.operation.FileListDownloadOperation", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  /**
   * Both dependencies are reported as members-injection bindings because nothing is injected
   * through a constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_superBinding);
  }

  @Override public void injectMembers(SharedResourceJsonDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    _superBinding.injectMembers(object);
  }

}
