/*
 * Dagger binding that supplies SignalFactory by calling its no-argument constructor.
 */
package com.adobe.ayv.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter class for SignalFactory dependency injection
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>
  implements Provider<SignalFactory>
{
  public SignalFactory$$InjectAdapter()
  {
    // The third argument, true, marks the binding as a singleton, matching the @Singleton
    // annotation on SignalFactory.
    super("com.adobe.ayv.signal.SignalFactory", "members/com.adobe.ayv.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get()
  {
    SignalFactory result = new SignalFactory();
    return result;
  }
}
