/*
 * Connects SettingsFragment to the Dagger object graph. attach asks the Linker for one binding per
 * injected field, keyed by the dependency's fully qualified type name. getDependencies reports
 * those six bindings as members-injection dependencies, and injectMembers copies each binding's
 * value into the matching package-private field of the fragment. get builds a fragment with its
 * no-argument constructor and then runs injectMembers. attach has to run before the other methods,
 * because the binding fields stay null until it does.
 */
package com.adobe.ayv.library.settings;

import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.utils.BackdoorUtils;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} for the custom-injected members of class
 * {@code com.adobe.ayv.library.settings.SettingsFragment}.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment>
    implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  /**
   * Each field holds the linked binding for one injected field of SettingsFragment; all six are
   * set together in attach and read in injectMembers.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<DeviceUtils> _deviceUtils;

  public SettingsFragment$$InjectAdapter() {
    // The first key is the provide key (the class name) and the second is the members-injection
    // key with the members/ prefix; false marks the binding as not a singleton, which matches get
    // returning a new fragment on every call.
    super("com.adobe.ayv.library.settings.SettingsFragment", "members/com.adobe.ayv.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // SettingsFragment.class is passed as the requester of each binding, and this adapter's class
    // loader resolves the key string to a type.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.ayv.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.adobe.ayv.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
  }

  /**
   * Registers this binder's dependencies in the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled; getBindings is left untouched because building the
    // fragment needs no constructor arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_deviceUtils);
  }

  /**
   * Returns a fully-initialized instance of {@code SettingsFragment}. 
   * It will have its custom-injected members populated before it is returned. 
   */
  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members annotated with
   * {@code @Inject} on {@code object}.
   */
  @Override
  public void injectMembers(SettingsFragment object) {
    // Each get delegates to the binding linked in attach, so calling this before attach fails with
    // a NullPointerException on the first assignment.
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
