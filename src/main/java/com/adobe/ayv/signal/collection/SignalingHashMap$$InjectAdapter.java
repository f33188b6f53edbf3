/*
 * Dagger binding that creates a new SignalingHashMap on each get. Its singleton flag is false.
 */
package com.adobe.ayv.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter class for SignalingHashMap dependency injection
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap>
  implements Provider<SignalingHashMap>
{
  public SignalingHashMap$$InjectAdapter()
  {

    super("com.adobe.ayv.signal.collection.SignalingHashMap<K, V>", "members/com.adobe.ayv.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
    
  }
  
  @Override
  public SignalingHashMap get()
  {
    // This needs the static SignalFactory to be injected already, because the constructor calls
    // it.
    SignalingHashMap result = new SignalingHashMap();
    return result;
  } 
}
