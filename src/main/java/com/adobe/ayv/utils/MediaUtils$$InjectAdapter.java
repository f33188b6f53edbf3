/*
 * Lets Dagger supply MediaUtils by its key: get() calls the no-argument constructor, and the true
 * flag marks the binding as a singleton.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
  
  public MediaUtils$$InjectAdapter() {
    super("com.adobe.ayv.utils.MediaUtils", "members/com.adobe.ayv.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    MediaUtils result = new MediaUtils();
    return result;
  }
}
