package com.adobe.ayv.library.settings;

import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.ayv.utils.StorageUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} for the custom-injected members of class
 * {@code com.adobe.ayv.library.settings.StorageSelectorFragment}.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
    implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<BackgroundExecutor> _executor;

  public StorageSelectorFragment$$InjectAdapter() {
    // Provider key, members key, not a singleton, and the requiring class. Each get() creates a
    // new dialog fragment.
    super("com.adobe.ayv.library.settings.StorageSelectorFragment", "members/com.adobe.ayv.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the injected types. Order here does not
    // matter because each binding is independent.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.ayv.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.ayv.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
  }

  /**
   * Registers this binder's dependencies in the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are field dependencies, so they go into the members set and none into getBindings.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns a fully-initialized instance of {@code StorageSelectorFragment}. 
   * It will have its custom-injected members populated before it is returned. 
   */
  @Override
  public StorageSelectorFragment get() {
    // The constructor already injects itself from the application graph, so the fields are
    // assigned twice.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members annotated with
   * {@code @Inject} on {@code object}.
   */
  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Requires attach to have run first, or these bindings are null.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
