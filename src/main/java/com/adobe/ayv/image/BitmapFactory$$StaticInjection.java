/*
 * Sets BitmapFactory's static DeviceUtils field: attach asks the linker for the binding, and
 * inject, which must run after attach, stores the bound instance.
 */
package com.adobe.ayv.image;

import com.adobe.ayv.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.adobe.ayv.utils.DeviceUtils", BitmapFactory.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // The field is static, so every BitmapFactory instance shares this one value.
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
