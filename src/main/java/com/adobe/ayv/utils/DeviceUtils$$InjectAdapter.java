/*
 * Dagger binding that both constructs DeviceUtils and fills its injected fields. attach() resolves
 * bindings for Resources, AnalyticsTracker and SettingsService by key. getDependencies() reports
 * them as members-injection dependencies. get() and injectMembers() copy their current values into
 * the target's fields. attach() must run before get() or injectMembers(), because the binding
 * fields are null until then.
 */
package com.adobe.ayv.utils;

import android.content.res.Resources;

import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils> implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {

    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<Resources> _resources;
    private Binding<SettingsService> _settingsService;

    public DeviceUtils$$InjectAdapter() {
        super("com.adobe.ayv.utils.DeviceUtils", "members/com.adobe.ayv.utils.DeviceUtils", true, DeviceUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is looked up by its fully qualified type name as the key, with DeviceUtils
        // as the requesting class and this adapter's class loader.
        _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.ayv.analytics.AnalyticsTracker", DeviceUtils.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.ayv.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into injectMembersBindings and none into getBindings, because the
        // constructor takes no arguments and every dependency is a field.
        injectMembersBindings.add(_resources);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public DeviceUtils get() {
        DeviceUtils result = new DeviceUtils();
        // The no-argument constructor runs first, and the object is only returned once all three
        // fields have been set.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DeviceUtils object) {
        object._resources = _resources.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._settingsService = _settingsService.get();
    }
}
