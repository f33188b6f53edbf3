/*
 * Supplies the singleton DpsDownloadRunnableFactory to the Dagger graph. The factory has no
 * injected fields, so there is no attach or injectMembers step, and get only calls the
 * constructor.
 */
package com.adobe.ayv.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<DpsDownloadRunnableFactory>} implementation which satisfies Dagger's
 * injection requirements.
 */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory>
    implements Provider<DpsDownloadRunnableFactory> {
  public DpsDownloadRunnableFactory$$InjectAdapter() {
    super("com.adobe.ayv.downloadmanager.DpsDownloadRunnableFactory", "members/com.adobe.ayv.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  @Override
  public DpsDownloadRunnableFactory get() {
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }

}
