package com.adobe.ayv.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link ModelObjectCache} through its {@code @Inject}-annotated
 * constructor and then injects its annotated fields, followed by the members of its superclass.
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  /**
   * The object graph itself is injected, so the cache can inject objects it later receives.
   */
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    super("com.adobe.ayv.persistence.ModelObjectCache", "members/com.adobe.ayv.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  /**
   * Used internaly to link bindings/providers together.
   *
   * @param linker
   *          the mechanism to link providers together.
   */
  @Override
  public void attach(Linker linker) {
    // The key must be exactly the fully qualified name of ObjectGraph.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    // Members-only key: the superclass's members are injected, but the superclass is never
    // constructed here.
    supertype = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Collect the set of {@link Binding} objects that are dependencies
   * of the binding.
   *
   * @param getBindings
   *          a set to include this binding's dependencies in order to support
   *          basic injection.
   * @param injectMembersBindings
   *          a set to include this binding's dependencies in order to support
   *          members injections only.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so both bindings are only members-injection
    // dependencies.
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a configured instanceof the instance created and injected by Dagger.
   *
   * @return a configured instance.
   */
  @Override
  public ModelObjectCache get() {
      // applicationGraph stays null until injectMembers runs.
      ModelObjectCache result = new ModelObjectCache();
      injectMembers(result);
      return result;
    }

  /**
   * Injects any {@link javax.inject.Inject} annotated fields in the given instance,
   * then the members of its superclass.
   *
   * @param object
   *          the instance with its {@code javax.inject.Inject} members.
   */
  @Override
  public void injectMembers(ModelObjectCache object) {
    // The subclass field is set before the superclass members are injected.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }

}
