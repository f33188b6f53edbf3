/*
 * Dagger 1 binding for AnalyticsAppEvents. attach looks up the bindings for its two injected
 * fields by key, and getDependencies reports them as members-injection dependencies. get builds an
 * instance with the no-arg constructor and then fills the fields through injectMembers. attach
 * must run before get or injectMembers, since both read the bindings it sets.
 */
package com.adobe.ayv.analytics;

import com.adobe.ayv.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects {@link AnalyticsAppEvents}.
 *
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements Provider<AnalyticsAppEvents>, MembersInjector<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;

  public AnalyticsAppEvents$$InjectAdapter() {
    // Passes the provide key, the members key, the singleton flag (true) and the class that
    // requires the binding.
    super("com.adobe.ayv.analytics.AnalyticsAppEvents", "members/com.adobe.ayv.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.ayv.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
  }

  @Override
  public AnalyticsAppEvents get() {
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    // The constructor has already finished here, so fields set by injectMembers are not yet
    // visible inside it.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
  }
}
