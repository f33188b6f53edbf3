/*
 * Dagger static injection for Publication: attach resolves the persistence manager and device
 * utility bindings, and inject then writes their instances into Publication's static fields.
 * inject must follow attach. Publication.getDao needs the persistence manager, and
 * getTopLevelContentDescriptor needs the device utilities, so both depend on this injection having
 * run.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {@code com.adobe.ayv.model.Publication}'s static members
 */
public final class Publication$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.ayv.persistence.PersistenceManager", com.adobe.ayv.model.Publication.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", com.adobe.ayv.model.Publication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.adobe.ayv.model.Publication._persistenceManager = _persistenceManager.get();
    com.adobe.ayv.model.Publication._deviceUtils = _deviceUtils.get();
  }
}
