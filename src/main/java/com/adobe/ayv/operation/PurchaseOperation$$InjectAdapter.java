/*
 * Dagger members injector for PurchaseOperation. attach resolves the purchasing and entitlement
 * service bindings plus the members binding of Operation, and getDependencies lists all three as
 * member dependencies. injectMembers fills the two service fields before passing the object on, so
 * Operation's own injected members are set too.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation> implements MembersInjector<PurchaseOperation> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public PurchaseOperation$$InjectAdapter() {
    // The null provide key and false singleton flag mean this binding only injects into instances
    // built elsewhere and never constructs one.
    super(null, "members/com.adobe.ayv.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @Override public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.adobe.ayv.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PurchaseOperation object) {
    // The service fields are assigned directly, which works because they are package-private in
    // this same package.
    object._purchasingService = _purchasingService.get();
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
