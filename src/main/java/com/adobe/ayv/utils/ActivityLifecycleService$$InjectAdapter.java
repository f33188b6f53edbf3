/*
 * Lets the dependency injector build ActivityLifecycleService. attach resolves bindings for
 * MainApplication and SignalFactory through the Linker, getDependencies reports both as
 * constructor dependencies, and get passes their current values to the constructor. attach must
 * run before get, because the binding fields stay null until then.
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    super("com.adobe.ayv.utils.ActivityLifecycleService", "members/com.adobe.ayv.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.adobe.ayv.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    // Each call constructs a new service; keeping it to one instance is left to the Binding
    // machinery through the singleton flag passed in the constructor.
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }
}
