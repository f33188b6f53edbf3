/*
 * Supplies DirectEntitlementParser to the Dagger graph. The parser has no injected fields of its
 * own, so attach requests only the members binding of its superclass BaseXmlParser. injectMembers
 * hands each instance to that binding to fill the inherited fields. get constructs the parser and
 * runs that injection, and attach must run first because supertype is null until then.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DirectEntitlementParser>} implementation which satisfies Dagger's
 * injection requirements.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser>
    implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  /**
   * Set by attach; used both as a reported dependency and to inject the superclass fields.
   */
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("com.adobe.ayv.entitlement.DirectEntitlementParser", "members/com.adobe.ayv.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.adobe.ayv.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
