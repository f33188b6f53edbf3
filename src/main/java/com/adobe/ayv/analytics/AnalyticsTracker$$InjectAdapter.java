/*
 * Dagger 1 binding for AnalyticsTracker. attach resolves its three field bindings by key, and
 * getDependencies lists them as members-injection dependencies. get creates the tracker with its
 * empty constructor, and injectMembers assigns all three fields. attach has to run before get or
 * injectMembers, which dereference the bindings it sets.
 */
package com.adobe.ayv.analytics;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.utils.AlertUtils;
import com.adobe.ayv.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects {@link AnalyticsTracker}.
 *
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements Provider<AnalyticsTracker>, MembersInjector<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;

  public AnalyticsTracker$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the @Singleton annotation on the
    // class.
    super("com.adobe.ayv.analytics.AnalyticsTracker", "members/com.adobe.ayv.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.adobe.ayv.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.ayv.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings because the tracker's constructor takes no arguments.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    // Each get returns the instance from that field's own binding. The tracker's methods read
    // these fields, so calling them on a tracker that was never injected throws.
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
  }
}
