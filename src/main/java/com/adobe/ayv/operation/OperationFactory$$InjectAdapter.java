/*
 * Lets Dagger 1 build and fill an OperationFactory without reflection. The Linker first calls
 * attach, which looks up one binding per dependency by its string key. getDependencies then
 * reports those bindings so the graph can link and check them. Finally get or injectMembers reads
 * each binding and writes its value into the factory's package-private field of the same name.
 * attach must run before get or injectMembers, because until then every binding field is null and
 * reading one would throw NullPointerException.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.articlemodel.parser.ArticleManifestXmlReader;
import com.adobe.ayv.articlemodel.parser.ArticleXmlReader;
import com.adobe.ayv.articlemodel.parser.FolioXmlReader;
import com.adobe.ayv.articlemodel.parser.ManifestJsonReader;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Serves as binding, members injector and provider for OperationFactory at once, so one instance
 * both constructs new factories and fills existing ones.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ArticleManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;

  public OperationFactory$$InjectAdapter() {
    super("com.adobe.ayv.operation.OperationFactory", "members/com.adobe.ayv.operation.OperationFactory", true, OperationFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup uses the dependency's fully qualified class name as its key and names
    // OperationFactory as the requester, so the linker can report which class needed a binding it
    // lacks. The ObjectGraph itself is one of the requested keys.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.adobe.ayv.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.adobe.ayv.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("com.adobe.ayv.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.adobe.ayv.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<ArticleManifestXmlReader>) linker.requestBinding("com.adobe.ayv.articlemodel.parser.ArticleManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("com.adobe.ayv.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.ayv.utils.PreferencesService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.ayv.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.ayv.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All fourteen bindings go into the members set and none into the get set, because
    // OperationFactory's constructor takes no arguments and every dependency arrives through a
    // field.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
  }

  @Override
  public OperationFactory get() {
    // Builds with the no-argument constructor and fills the fields before returning, so a factory
    // obtained this way never has unset dependencies.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    // Overwrites whatever the fields already held; a binding that attach never set would throw
    // NullPointerException here.
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
  }
}
