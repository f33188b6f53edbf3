/*
 * Dagger binding that builds a Publication through its no-argument constructor and fills its
 * injected parser and factory fields. attach must run first to resolve the three bindings from the
 * linker, and getDependencies reports them to the graph. get creates an instance and passes it to
 * injectMembers. injectMembers sets the two Publication fields, then hands the object to the
 * Entity members binding so the superclass's injected fields are filled too.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.ayv.model.Publication}'s injectable members.
 */
public final class Publication$$InjectAdapter extends Binding<Publication> implements MembersInjector<Publication>, Provider<Publication> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<Entity> supertype;

  public Publication$$InjectAdapter() {
    // Registers a provide key and a members-injection key for Publication; the false flag marks
    // the binding as not a singleton, so each get returns a new object.
    super("com.adobe.ayv.model.Publication", "members/com.adobe.ayv.model.Publication", false, com.adobe.ayv.model.Publication.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.ayv.utils.EntityDeliveryServiceParser", com.adobe.ayv.model.Publication.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", com.adobe.ayv.model.Publication.class, getClass().getClassLoader());
    // The members/ key asks for Entity's field-injection binding rather than a provider that
    // creates Entity instances.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.ayv.model.Entity", com.adobe.ayv.model.Publication.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public com.adobe.ayv.model.Publication get() {
    com.adobe.ayv.model.Publication result = new com.adobe.ayv.model.Publication();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.adobe.ayv.model.Publication object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    // Superclass injection runs after the Publication fields are set, so an object returned by get
    // has both layers injected.
    supertype.injectMembers(object);
  }

}
