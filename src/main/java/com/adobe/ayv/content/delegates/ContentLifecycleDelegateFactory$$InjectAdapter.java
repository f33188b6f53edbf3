/*
 * Lets the dependency graph provide ContentLifecycleDelegateFactory. It declares no dependencies
 * and no member injection, and get simply calls the no-argument constructor.
 */
package com.adobe.ayv.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a type, that can be injected.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // The first key is the one clients request; the second is the key for injecting its members.
    super(
      "com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory",
      "members/com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory",
      true, 
      ContentLifecycleDelegateFactory.class);
  }

  /**
   * Used internally provide objects to clients.
   */
  @Override 
  public ContentLifecycleDelegateFactory get() {
    // Each call builds a new instance, and there are no fields to inject afterward.
    ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
    return result;
  }

}
