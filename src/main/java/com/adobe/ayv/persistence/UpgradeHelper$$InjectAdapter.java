/*
 * Supplies UpgradeHelper instances to a Dagger object graph through field injection. The linker
 * calls attach first, which resolves the five dependency bindings from their string keys. get and
 * injectMembers both read those bindings, so they only work after attach has run. get builds the
 * object with its no-argument constructor and then fills its fields through injectMembers.
 */
package com.adobe.ayv.persistence;

import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.SharedPreferencesFactory;
import com.adobe.ayv.utils.StorageUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
   private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
   private Binding<EntitlementService> _entitlementService;
   private Binding<FileUtils> _fileUtils;
   private Binding<BackgroundExecutor> _backgroundExecutor;
   private Binding<StorageUtils> _storageUtils;

   public UpgradeHelper$$InjectAdapter() {
      // The arguments are the provide key, the members-injection key, true to mark the binding as
      // a singleton, and the class the binding serves.
      super("com.adobe.ayv.persistence.UpgradeHelper", "members/com.adobe.ayv.persistence.UpgradeHelper", true, UpgradeHelper.class);
   }

   @Override
   public void attach(Linker linker) {
      _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.adobe.ayv.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
      _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.ayv.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
      _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
      _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
      _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.ayv.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
   }

   @Override
   public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_sharedPreferencesFactory);
      injectMembersBindings.add(_entitlementService);
      injectMembersBindings.add(_fileUtils);
      injectMembersBindings.add(_backgroundExecutor);
      injectMembersBindings.add(_storageUtils);
   }

   @Override
   public UpgradeHelper get() {
      UpgradeHelper result = new UpgradeHelper();
      injectMembers(result);
      return result;
   }

   @Override
   public void injectMembers(UpgradeHelper object) {
      // These lines write straight into UpgradeHelper's package-level fields, so those fields must
      // stay non-private and this class must stay in the same package.
      object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
      object._entitlementService = _entitlementService.get();
      object._fileUtils = _fileUtils.get();
      object._backgroundExecutor = _backgroundExecutor.get();
      object._storageUtils = _storageUtils.get();
   }
}
