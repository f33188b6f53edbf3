/*
 * Dagger members injector for RefreshEntitlementsOperation. attach resolves the entitlement and
 * logging service bindings and the members binding of Operation, and getDependencies lists them as
 * member dependencies. injectMembers sets the two service fields and then lets the supertype
 * binding inject Operation's own members.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation> implements MembersInjector<RefreshEntitlementsOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    // With a null provide key and no singleton flag, this binding injects into instances created
    // with new rather than building any.
    super(null, "members/com.adobe.ayv.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Subclass fields are set first, then the supertype binding fills the members declared in
   * Operation.
   */
  @Override public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }

}
