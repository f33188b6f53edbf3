/*
 * Fills the four injected fields of a ManifestJsonParseOperation (HttpUtils, SettingsService,
 * EntityFactory and PurgeManager) and then passes the object to the Operation members binding.
 * attach resolves each binding by its key, getDependencies lists all five as members-injection
 * dependencies, and injectMembers reads the bindings in the same order they were attached. attach
 * must have run first, as injectMembers calls get on each stored binding.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * Dagger members-injection binding for {@link ManifestJsonParseOperation}. 
 */  
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements MembersInjector<ManifestJsonParseOperation> 
{  
  private Binding<EntityFactory> _entityFactory;  
  private Binding<HttpUtils> _httpUtils;  
  private Binding<PurgeManager> _purgeManager;  
  private Binding<SettingsService> _settingsService;  
  private Binding<Operation> supertype;  
  public ManifestJsonParseOperation$$InjectAdapter() {  
    // The null provide key makes this binding members-only: the operation is constructed with its
    // article, file, stream and reader arguments and then injected.
    super(null, "members/com.adobe.ayv.operation.article.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);  
  }  
  @Override  
  public void attach(Linker linker) {  
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());  
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());  
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());  
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.ayv.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());  
    // The supertype is requested as a members binding of Operation, so fields declared there are
    // injected by that binding rather than here.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);  
  }  
  @Override  
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {  
    injectMembersBindings.add(_httpUtils);  
    injectMembersBindings.add(_settingsService);  
    injectMembersBindings.add(_entityFactory);  
    injectMembersBindings.add(_purgeManager);  
    injectMembersBindings.add(supertype);  
  }  
  @Override  
  public void injectMembers(ManifestJsonParseOperation object) {  
    object._httpUtils = _httpUtils.get();  
    object._settingsService = _settingsService.get();  
    object._entityFactory = _entityFactory.get();  
    object._purgeManager = _purgeManager.get();  
    // Superclass members are injected after this class's own four fields.
    supertype.injectMembers(object);  
  }  
}
