/*
 * Connects ArticleSharedResource to Dagger's object graph. attach asks the linker for the
 * SignalFactory, BackgroundExecutor and SettingsService bindings, and getDependencies reports them
 * so the graph can validate and link them. get and injectMembers then read each binding and write
 * it into the instance's package-private fields. attach must run before get or injectMembers,
 * since the three binding fields stay null until then.
 */
package com.adobe.ayv.model.joins;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleSharedResource>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Owning the dependency links between {@code ArticleSharedResource} and its
 *     dependencies.</li>
 * <li>Being a {@code MemberInjector} which injects ArticleSharedResource's
 *     members.</li>
 * <li>Being a {@code Provider} which returns instances constructed via
 *     ArticleSharedResource's constructor.</li>
 * </ul>
 */
public final class ArticleSharedResource$$InjectAdapter
    extends Binding<ArticleSharedResource>
    implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource>
{
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;

  public ArticleSharedResource$$InjectAdapter()
  {
    // The first key serves get() and the "members/" key serves injectMembers(). The false flag
    // means no singleton, so each get() builds a new instance.
    super("com.adobe.ayv.model.joins.ArticleSharedResource",
          "members/com.adobe.ayv.model.joins.ArticleSharedResource",
          false,
          ArticleSharedResource.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    // Each request names the requiring class for error reports and uses this adapter's class
    // loader to find the dependency's own binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.adobe.ayv.signal.SignalFactory",
        ArticleSharedResource.class,
        getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.adobe.ayv.utils.concurrent.BackgroundExecutor",
        ArticleSharedResource.class,
        getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "com.adobe.ayv.configuration.SettingsService",
        ArticleSharedResource.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All three go only into the members-injection set, because the constructor used by get()
    // takes no arguments.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ArticleSharedResource get()
  {
    ArticleSharedResource result = new ArticleSharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleSharedResource object)
  {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
  }

}
