/*
 * Dagger members injector for EntityUpdateCheckOperation. attach requests bindings for the HTTP
 * helper, settings, entity factory and MIME type table, plus the members binding of Operation.
 * getDependencies lists all five as members-injection dependencies so the linker resolves them
 * first. injectMembers copies each resolved instance into the matching package-private field and
 * then lets the Operation adapter fill the inherited fields. Subclass adapters reach this class
 * through their own supertype binding.
 */
package com.adobe.ayv.operation.update;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // Registered under the members/ key with a null provide key, so this binding serves field
    // injection only and cannot supply new instances.
    super(null, "members/com.adobe.ayv.operation.update.EntityUpdateCheckOperation", false, EntityUpdateCheckOperation.class);
  }

  @Override
  public void attach(final Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.ayv.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    // The members/ key asks for Operation's field injector rather than an Operation instance,
    // which is what lets injection continue up the class hierarchy.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(final EntityUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // The superclass runs last, after this class's four fields are set; leaving this call out
    // would leave Operation's injected fields null.
    supertype.injectMembers(object);
  }

}
