/*
 * Supplies the dependency injector with SocialShareService instances: get builds one through the
 * no-argument constructor, and the true flag passed to Binding marks the binding singleton-scoped.
 */
package com.adobe.ayv.socialshare;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements Provider<SocialShareService> {
  public SocialShareService$$InjectAdapter() {
    super("com.adobe.ayv.socialshare.SocialShareService", "members/com.adobe.ayv.socialshare.SocialShareService", true, SocialShareService.class);
  }

  @Override
  public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    return result;
  }
}
