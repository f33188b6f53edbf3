/*
 * Fills ContentElement's static model cache field. attach requests the ModelObjectCache binding,
 * and inject must come after it. inject stores the instance that queryByIdFromCache later searches
 * for articles, collections and banners.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.adobe.ayv.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
