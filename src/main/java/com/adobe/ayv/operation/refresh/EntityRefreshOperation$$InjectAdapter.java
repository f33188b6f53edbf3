/*
 * Dagger members injector for EntityRefreshOperation. attach requests one binding for each of the
 * five injected services by fully qualified name, plus the Operation members binding.
 * getDependencies lists all six as members-injection dependencies so the linker can resolve them.
 * injectMembers copies each service into the operation's package-visible field and then lets the
 * Operation injector fill the inherited fields. The collection and layout injectors reach this one
 * through their own supertype binding, so a single call on a subclass fills every level of the
 * hierarchy.
 */
package com.adobe.ayv.operation.refresh;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for com.adobe.ayv.operation.refresh.EntityRefreshOperation members.
 */
public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<LoggingService> _loggingService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityRefreshOperation$$InjectAdapter() {
    // The provide key is null, so this binding can only inject an existing instance; the operation
    // itself is built with its Entity argument through its constructor.
    super(null, "members/com.adobe.ayv.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", EntityRefreshOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", EntityRefreshOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", EntityRefreshOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService", EntityRefreshOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.adobe.ayv.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation", EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(EntityRefreshOperation object) {
    // Each get() returns what the linked binding supplies. These fields are assigned before the
    // supertype call, so the fields inherited from Operation are filled last.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._loggingService = _loggingService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    supertype.injectMembers(object);
  }

}
