/*
 * Dagger binding that both constructs ArticleViewUtils and injects its BackgroundExecutor field;
 * attach resolves that dependency through the linker before get or injectMembers is used.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ArticleViewUtils}'s members.
 * In particular, this binds MembersInjector of {@code ArticleViewUtils}.
 *
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;

  public ArticleViewUtils$$InjectAdapter() {
    // Registers under both the provide key and the members key, and the true flag makes the
    // binding a singleton, in line with the class's @Singleton scope.
    super("com.adobe.ayv.collectionview.controller.ArticleViewUtils", "members/com.adobe.ayv.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override
  public ArticleViewUtils get() {
    // Creates the instance with the no-argument constructor, then fills the executor field before
    // returning it.
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
  }

}
