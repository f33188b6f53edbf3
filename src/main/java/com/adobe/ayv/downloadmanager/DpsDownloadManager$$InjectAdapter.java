/*
 * Supplies DpsDownloadManager instances to the Dagger object graph and fills their two injected
 * fields. attach looks up the bindings for the runnable factory and the logging service.
 * getDependencies reports both as members-injection dependencies, and get or injectMembers copies
 * their current values into an instance. attach must run before get or injectMembers, because both
 * read the bindings it stores.
 */
package com.adobe.ayv.downloadmanager;

import com.adobe.ayv.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DpsDownloadManager>} implementation which satisfies Dagger's
 * injection requirements.
 */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager>
    implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;

  public DpsDownloadManager$$InjectAdapter() {
    // The true flag registers the binding as a singleton under both its provide key and its
    // members key.
    super("com.adobe.ayv.downloadmanager.DpsDownloadManager", "members/com.adobe.ayv.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding("com.adobe.ayv.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public DpsDownloadManager get() {
    // The constructor runs first and already injects itself from the application graph, so the
    // assignments in injectMembers overwrite values that are already set.
    DpsDownloadManager result = new DpsDownloadManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsDownloadManager object) {
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
  }

}
