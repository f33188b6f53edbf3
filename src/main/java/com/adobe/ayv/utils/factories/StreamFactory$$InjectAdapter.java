/*
 * Registers StreamFactory with Dagger as a singleton keyed by its class name; get builds it with
 * the empty constructor, since it has no fields or dependencies to inject.
 */
package com.adobe.ayv.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
  public StreamFactory$$InjectAdapter() {
    super("com.adobe.ayv.utils.factories.StreamFactory", "members/com.adobe.ayv.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    StreamFactory result    = new StreamFactory();
    return result;
  }
}
