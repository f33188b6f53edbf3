/*
 * Lets Dagger supply NotificationHelper by its key; get() calls the no-argument constructor, and
 * the true flag marks the binding as a singleton.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  
  public NotificationHelper$$InjectAdapter() {
    super("com.adobe.ayv.utils.NotificationHelper", "members/com.adobe.ayv.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    NotificationHelper result = new NotificationHelper();
    return result;
  }
}
