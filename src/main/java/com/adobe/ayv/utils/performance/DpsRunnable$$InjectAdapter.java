/*
 * Lets Dagger fill DpsRunnable's ThreadUtils field. The binding has no provide key and is not a
 * singleton, so it only injects into an instance built elsewhere and never creates one. attach
 * looks up ThreadUtils through the Linker; that must happen before injectMembers, which otherwise
 * dereferences a null binding.
 */
package com.adobe.ayv.utils.performance;

import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsRunnable$$InjectAdapter extends Binding<DpsRunnable> implements MembersInjector<DpsRunnable> {
  private Binding<ThreadUtils> _threadUtils;

  public DpsRunnable$$InjectAdapter() {
    super(null, "members/com.adobe.ayv.utils.performance.DpsRunnable", false, DpsRunnable.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", DpsRunnable.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsRunnable object) {
    object._threadUtils = _threadUtils.get();
  }
}
