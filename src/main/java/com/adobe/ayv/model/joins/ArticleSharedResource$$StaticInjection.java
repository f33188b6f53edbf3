package com.adobe.ayv.model.joins;

import com.adobe.ayv.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Owning the dependency links between ArticleSharedResource and
 *     the other bindings it depends on.</li>
 * <li>Injecting ArticleSharedResource's static fields.</li>
 * </ul>
 */
public final class ArticleSharedResource$$StaticInjection
    extends StaticInjection
{
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.adobe.ayv.persistence.PersistenceManager",
        ArticleSharedResource.class,
        getClass().getClassLoader());
  }

  @Override
  public void inject()
  {
    // getDao() dereferences this static, so inject() must run before the first getDao() call.
    ArticleSharedResource._persistenceManager = _persistenceManager.get();
  }
}
