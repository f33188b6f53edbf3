/*
 * Fills the static ArticleViewUtils field of CollectionViewUtils: attach resolves the binding
 * through the linker, and inject, which must come after attach, stores its value in a static field
 * that every instance shares.
 */
package com.adobe.ayv.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {

  private Binding<ArticleViewUtils> _articleViewUtils;

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>)
        linker.requestBinding("com.adobe.ayv.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
  }
}
