/*
 * Fills the four static service fields of CollectionChunks from the dependency graph. attach asks
 * the Linker for one binding per service type, keyed by class name, and inject later reads each
 * binding and writes its value into the matching static field. attach must run before inject,
 * because inject reads the bindings that attach stores.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Statically injects the {@code @Inject} annotated static fields of
 * {@link CollectionChunks}.
 */
@SuppressWarnings("all")
public final class CollectionChunks$$StaticInjection extends StaticInjection
{
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<SignalFactory> _signalFactory;
    
    @Override
    public void attach(Linker linker)
    {
        // Each request names CollectionChunks as the requesting class and uses this class's
        // loader, and the returned bindings are kept so inject can read them later.
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.ayv.utils.HttpUtils", com.adobe.ayv.model.CollectionChunks.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", com.adobe.ayv.model.CollectionChunks.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.ayv.utils.EntityDeliveryServiceParser", com.adobe.ayv.model.CollectionChunks.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory", com.adobe.ayv.model.CollectionChunks.class, getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
    	// The signal factory must be set before any CollectionChunks is constructed or
    	// deserialized, because both the field initializer and readObject call
    	// _signalFactory.createSignal().
    	com.adobe.ayv.model.CollectionChunks._httpUtils = _httpUtils.get();
    	com.adobe.ayv.model.CollectionChunks._settingsService = _settingsService.get();
    	com.adobe.ayv.model.CollectionChunks._entityParser = _entityParser.get();
    	com.adobe.ayv.model.CollectionChunks._signalFactory = _signalFactory.get();
    }
}
