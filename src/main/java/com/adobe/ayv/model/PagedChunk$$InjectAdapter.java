package com.adobe.ayv.model;

import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's members. Use this binding to inject values
 * into the fields and methods of an existing instance. This binding ignores
 * constructor parameters.
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
  /**
   * These bindings cover only the three instance fields; the static fields are filled by
   * PagedChunk$$StaticInjection.
   */
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;

  public PagedChunk$$InjectAdapter() {
    // The false argument makes the binding non-singleton, so each get() returns a new PagedChunk.
    super("com.adobe.ayv.model.PagedChunk", "members/com.adobe.ayv.model.PagedChunk", false, PagedChunk.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime according
   * to their dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.ayv.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.ayv.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather dependencies for this members injector.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
  }

  /**
   * Returns a newly-created instance of the class and fills in all of its
   * injectable fields.
   *
   * <p>This delegates to {@link PagedChunk#PagedChunk()}.
   */
  @Override
  public PagedChunk get() {
      // Uses the no-arg constructor, so the instance starts marked persisted, with no chunks until
      // postConstruct(). Its field initializers read static fields, so static injection must
      // already have run.
      PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  /**
   * Populates the {@code @Inject} fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(PagedChunk object) {
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
  }

}
