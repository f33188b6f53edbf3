/*
 * Dagger static injection for MuPdfLibrary: attach requests the BitmapPool binding, and inject
 * writes the resolved pool into MuPdfLibrary's static field, which newPdfDocument passes to each
 * document it creates.
 */
package com.adobe.ayv.pdf;

import com.adobe.ayv.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(final Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.adobe.ayv.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }

}
