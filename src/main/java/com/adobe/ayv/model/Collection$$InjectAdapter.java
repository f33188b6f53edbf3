/*
 * Creates and fills Collection instances for a Dagger object graph. attach looks up bindings for
 * the four injected instance fields and for the members-only binding of ContentElement, and
 * getDependencies reports all five as members-injection dependencies. get builds a Collection with
 * the no-argument constructor and hands it to injectMembers. injectMembers assigns the four fields
 * and then lets the ContentElement binding fill the inherited ones. attach must run before get or
 * injectMembers, because every binding field stays null until then.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<EntityFactory> _entityFactory;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The provide key and the members key both name Collection, and the false argument marks the
    // binding as not a singleton, so each get call builds a new instance.
    super("com.adobe.ayv.model.Collection", "members/com.adobe.ayv.model.Collection", false, Collection.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.ayv.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.adobe.ayv.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Collection get() {
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Collection object) {
    object._signalFactory = _signalFactory.get();
    object._entityParser = _entityParser.get();
    object._applicationGraph = _applicationGraph.get();
    object._entityFactory = _entityFactory.get();
    // Collection's own fields are filled first, then the superclass members binding fills the
    // fields that ContentElement declares.
    supertype.injectMembers(object);
  }
}
