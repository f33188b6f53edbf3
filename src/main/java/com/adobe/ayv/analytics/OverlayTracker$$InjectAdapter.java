package com.adobe.ayv.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayTracker>} implementation which satisfies Dagger's required API.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // No provide key and no singleton, because there is no @Inject constructor. The graph can only
    // inject members into an instance made elsewhere, so there is no get().
    super(null, "members/com.adobe.ayv.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  /**
   * Requests the bindings of the injected members from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // OverlayTracker.class is named as the requirer in binding errors.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings of the members-injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, satisfying the contract
   * of {@code MembersInjector<OverlayTracker>}.
   */
  @Override
  public void injectMembers(OverlayTracker object) {
    object._tracker = _tracker.get();
  }
}
