/*
 * Puts ScrollerFactory into the Dagger object graph as a singleton binding; get builds it with the
 * empty constructor, and there are no dependencies to link or inject.
 */
package com.adobe.ayv.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
  public ScrollerFactory$$InjectAdapter() {
    super("com.adobe.ayv.utils.factories.ScrollerFactory", "members/com.adobe.ayv.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    ScrollerFactory result    = new ScrollerFactory();
    return result;
  }
}
