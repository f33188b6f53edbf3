package com.adobe.ayv.analytics;

import com.adobe.ayv.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CollectionEvents>} implementation which satisfies Dagger's required API.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;

  public CollectionEvents$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag and the required class.
    // true matches the @Singleton on CollectionEvents.
    super("com.adobe.ayv.analytics.CollectionEvents", "members/com.adobe.ayv.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  /**
   * Requests the bindings of the injected members from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Only two field bindings are needed. Keys are the fully qualified type names.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.ayv.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings of the members-injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so getBindings stays empty.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns a fully-initialized instance.
   */
  @Override
  public CollectionEvents get() {
    // Fields are still null inside the constructor. injectMembers sets them afterwards.
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, satisfying the contract
   * of {@code MembersInjector<CollectionEvents>}.
   */
  @Override
  public void injectMembers(CollectionEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
