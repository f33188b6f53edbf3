/*
 * Dagger binding that fills the injectable AuthenticationModel field of an
 * AbstractEntityViewController. attach looks up the dependency's binding, getDependencies reports
 * it, and injectMembers copies its value into a given instance.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.auth.AuthenticationModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code AbstractEntityViewController}'s members.
 * In particular, this binds MembersInjector of {@code AbstractEntityViewController}.
 *
 */
public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
  private Binding<AuthenticationModel> _authenticationModel;

  public AbstractEntityViewController$$InjectAdapter() {
    // No provide key is passed and the singleton flag is false, so this binding only injects
    // members into instances built elsewhere.
    super(null, "members/com.adobe.ayv.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.ayv.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(AbstractEntityViewController object) {
    // attach must have run first, because _authenticationModel stays null until then.
    object._authenticationModel = _authenticationModel.get();
  }

}
