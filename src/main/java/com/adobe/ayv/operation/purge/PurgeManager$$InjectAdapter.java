/*
 * Supplies PurgeManager instances to the Dagger object graph by resolving the five collaborators
 * its constructor needs. The linker first calls attach, which looks up each dependency's binding
 * by its type key. getDependencies then reports those bindings so the graph can link and validate
 * them. get may only be called after that, because it dereferences every field to build the
 * manager.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.ayv.operation.purge.PurgeManager}
 *
 */
public final class PurgeManager$$InjectAdapter extends Binding<PurgeManager> implements Provider<PurgeManager> {
  private Binding<SettingsService> settingsService;
  private Binding<BackgroundExecutor> executor;
  private Binding<OperationFactory> operationFactory;
  private Binding<FileUtils> fileUtils;
  private Binding<DatabaseUtils> databaseUtils;

  public PurgeManager$$InjectAdapter() {
    // The class name serves as both the provide key and the members key. The true flag marks this
    // binding as a singleton, matching the @Singleton annotation on PurgeManager.
    super("com.adobe.ayv.operation.purge.PurgeManager", "members/com.adobe.ayv.operation.purge.PurgeManager", true, PurgeManager.class);
  }

  @Override
  public void attach(Linker linker) {
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", PurgeManager.class, getClass().getClassLoader());
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", PurgeManager.class, getClass().getClassLoader());
    operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.ayv.operation.OperationFactory", PurgeManager.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", PurgeManager.class, getClass().getClassLoader());
    databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.ayv.utils.DatabaseUtils", PurgeManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into getBindings because each one is a constructor argument and is needed before
    // the instance exists; none goes into injectMembersBindings.
    getBindings.add(settingsService);
    getBindings.add(executor);
    getBindings.add(operationFactory);
    getBindings.add(fileUtils);
    getBindings.add(databaseUtils);
  }

  @Override
  public PurgeManager get() {
    // Arguments must follow the constructor's parameter order.
    PurgeManager result = new PurgeManager(settingsService.get(), executor.get(), operationFactory.get(), fileUtils.get(), databaseUtils.get());
    return result;
  }

}
