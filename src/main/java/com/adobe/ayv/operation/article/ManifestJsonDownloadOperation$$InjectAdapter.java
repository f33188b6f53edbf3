/*
 * Injects the EntitlementService field of a ManifestJsonDownloadOperation and then hands the
 * object to the members binding of AbstractArticleDownloadOperation, so the superclass's injected
 * fields are filled as well. attach must run first, because injectMembers calls get and
 * injectMembers on the stored bindings.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * Dagger members-injection binding for {@link ManifestJsonDownloadOperation}. 
 */  
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation> implements MembersInjector<ManifestJsonDownloadOperation> 
{  
  private Binding<EntitlementService> _entitlementService;  
  private Binding<AbstractArticleDownloadOperation> supertype;  
  public ManifestJsonDownloadOperation$$InjectAdapter() {  
    // A null provide key means Dagger only injects members, and the operation itself is built with
    // its constructor arguments.
    super(null, "members/com.adobe.ayv.operation.article.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);  
  }  
  @Override  
  public void attach(Linker linker) {  
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());  
    supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding("members/com.adobe.ayv.operation.article.AbstractArticleDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);  
  }  
  @Override  
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {  
    // Both bindings are listed as members-injection dependencies, so Dagger links them before this
    // adapter injects anything.
    injectMembersBindings.add(_entitlementService);  
    injectMembersBindings.add(supertype);  
  }  
  @Override  
  public void injectMembers(ManifestJsonDownloadOperation object) {  
    object._entitlementService = _entitlementService.get();  
    supertype.injectMembers(object);  
  }  
}
