/*
 * Sets the static SignalFactory of SignalingHashMap from the Dagger graph. Attach requests the
 * binding through the linker, and inject then copies its value into the static field. That must
 * happen before any map is constructed.
 */
package com.adobe.ayv.signal.collection;

import com.adobe.ayv.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection
{  
  private Binding<SignalFactory> _signalFactory; 

  @Override
  public void attach(Linker linker)
  {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override
  public void inject()
  {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
