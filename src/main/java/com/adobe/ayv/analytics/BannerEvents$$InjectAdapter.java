package com.adobe.ayv.analytics;

import com.adobe.ayv.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BannerEvents>} implementation which satisfies Dagger's required API.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents> implements MembersInjector<BannerEvents>, Provider<BannerEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;

  public BannerEvents$$InjectAdapter() {
    // Arguments are the provide key, the members key, the singleton flag and the required class.
    // true matches the @Singleton on BannerEvents.
    super("com.adobe.ayv.analytics.BannerEvents", "members/com.adobe.ayv.analytics.BannerEvents", true, BannerEvents.class);
  }

  /**
   * Requests the bindings of the injected members from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are the fully qualified names of the field types. BannerEvents.class is named as the
    // requirer when a binding cannot be found.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.ayv.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.ayv.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings of the members-injected fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so every dependency goes in the members set and
    // getBindings stays empty.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns a fully-initialized instance.
   */
  @Override
  public BannerEvents get() {
    // Fields are still null inside the constructor. They are set only by injectMembers after it
    // returns.
    BannerEvents result = new BannerEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, satisfying the contract
   * of {@code MembersInjector<BannerEvents>}.
   */
  @Override
  public void injectMembers(BannerEvents object) {
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
