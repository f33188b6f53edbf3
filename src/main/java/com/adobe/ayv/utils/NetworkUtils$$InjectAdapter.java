/*
 * Lets Dagger build NetworkUtils. attach looks up the SignalFactory and Application bindings by
 * key, getDependencies reports both so the graph can check them, and get passes their values to
 * the constructor. attach must run before get, because both binding fields stay null until then.
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils>
        implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<android.app.Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.adobe.ayv.utils.NetworkUtils", "members/com.adobe.ayv" +
            ".utils.NetworkUtils", true, NetworkUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // NetworkUtils is named as the requester so a missing binding can be traced to it.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com" +
                    ".adobe.ayv.signal.SignalFactory", NetworkUtils.class,
            getClass().getClassLoader());
    app = (Binding<android.app.Application>) linker.requestBinding
            ("android.app.Application", NetworkUtils.class, getClass()
                    .getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set
          <Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(app);
  }

  @Override public NetworkUtils get() {
    // Arguments follow the constructor's order: signal factory first, then the application.
    NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
    return result;
  }
}
