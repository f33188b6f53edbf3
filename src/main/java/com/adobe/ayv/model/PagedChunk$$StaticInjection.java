/*
 * Fills the five static service fields of PagedChunk through Dagger. attach asks the Linker for
 * one binding per service, keyed by its fully qualified class name, naming PagedChunk as the
 * requester and loading through this class's loader. inject then copies each binding's instance
 * into PagedChunk's static fields, so attach has to run before inject. Both must finish before any
 * PagedChunk is constructed, because its page-added signal field is built from the static signal
 * factory.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of {@link PagedChunk}.
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker
            .requestBinding("com.adobe.ayv.utils.HttpUtils",
                    PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker
            .requestBinding("com.adobe.ayv.configuration.SettingsService",
                    PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker
            .requestBinding("com.adobe.ayv.utils.EntityDeliveryServiceParser",
                    PagedChunk.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker
            .requestBinding("com.adobe.ayv.signal.SignalFactory",
                    PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker
      .requestBinding("com.adobe.ayv.persistence.PersistenceManager",
                PagedChunk.class, getClass().getClassLoader());
    }


  /**
   * Each get() call returns whatever instance the linked binding supplies.
   */
  @Override
  public void inject() {
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }

}
