package com.adobe.ayv.image;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to create instances of {@code BitmapFactory}.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<MemoryManager> _memoryManager;

  /**
   * The keys are the provide key and the members key. The true flag makes this binding a
   * singleton.
   */
  public BitmapFactory$$InjectAdapter() {
    super("com.adobe.ayv.image.BitmapFactory", "members/com.adobe.ayv.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only called by the
   * injector and should not be invoked by user code.
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its type's class name. BitmapFactory is given as the
    // requester.
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.adobe.ayv.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    _settingService = (Binding<SettingsService>)linker.requestBinding("com.adobe.ayv.configuration.SettingsService", BitmapFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.adobe.ayv.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    _bitmapPool = (Binding<BitmapPool>)linker.requestBinding("com.adobe.ayv.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.adobe.ayv.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's member dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections, so none are listed as constructor bindings.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(BitmapFactory object) {
    // These assignments reach package-private fields, so this adapter must share the package of
    // BitmapFactory.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._memoryManager = _memoryManager.get();
  }

  @Override
  public BitmapFactory get() {
    // The constructor has already injected itself, and these fields are then assigned again from
    // this adapter's bindings.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

}
