package com.adobe.ayv.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link ApplicationOpenHelper} through its {@code @Inject}-annotated
 * constructor and then injects its annotated fields, followed by the members of its superclass.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  /**
   * The context is the only constructor argument.
   */
  private Binding<Context> parameter_context;
  /**
   * The upgrade helper is injected into the field after construction.
   */
  private Binding<UpgradeHelper> field__upgradeHelper;
  /**
   * Members-only binding for the superclass. It injects OrmLiteSqliteOpenHelper members but never
   * constructs one.
   */
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    super("com.adobe.ayv.persistence.ApplicationOpenHelper", "members/com.adobe.ayv.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /**
   * Used internaly to link bindings/providers together.
   *
   * @param linker
   *          the mechanism to link providers together.
   */
  @Override
  public void attach(Linker linker) {
    // The key must match the fully qualified name of the bound Context type.
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.adobe.ayv.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // The "members/" prefix requests members injection only, with no provider for the superclass.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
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
    // The context is needed to construct the object. The field and the superclass are needed only
    // for members injection.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a configured instanceof the instance created and injected by Dagger.
   *
   * @return a configured instance.
   */
  @Override
  public ApplicationOpenHelper get() {
      // The constructor runs before any field is set, so _upgradeHelper is still null inside it.
      ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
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
  public void injectMembers(ApplicationOpenHelper object) {
    // The class's own fields are injected before the superclass members.
    object._upgradeHelper = field__upgradeHelper.get();
    supertype.injectMembers(object);
  }

}
