/*
 * Supplies ContentElement instances to a Dagger object graph. attach asks the linker for the
 * EntitlementService binding and the Entity members binding, and getDependencies reports both as
 * member-injection dependencies. get builds a ContentElement with its no-argument constructor and
 * then fills its fields. attach has to run before get or injectMembers, because both bindings stay
 * null until then.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call builds a new
    // ContentElement.
    super("com.adobe.ayv.model.ContentElement<T>", "members/com.adobe.ayv.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.ayv.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    // After setting this class's own field, delegates to Entity's members binding so that
    // inherited injected fields are filled too.
    supertype.injectMembers(object);
  }

}
