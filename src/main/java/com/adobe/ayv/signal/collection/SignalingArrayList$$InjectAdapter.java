/*
 * Dagger binding that builds a SignalingArrayList with the no-argument constructor. The binding is
 * not a singleton, so each get returns a new list.
 */
package com.adobe.ayv.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter class for SignalingArrayList dependency injection
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList>
  implements Provider<SignalingArrayList>
{
  public SignalingArrayList$$InjectAdapter()
  {

    super("com.adobe.ayv.signal.collection.SignalingArrayList<E>", "members/com.adobe.ayv.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
    
  }
  
  @Override
  public SignalingArrayList get()
  {
    // This works only after static injection has set SignalingArrayList's SignalFactory, because
    // the constructor uses it.
    SignalingArrayList result = new SignalingArrayList();
    return result;
  } 
}
