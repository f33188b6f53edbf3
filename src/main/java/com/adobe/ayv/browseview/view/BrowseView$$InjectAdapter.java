/*
 * Fills the injected fields of a BrowseView using Dagger's linker-based bindings. attach must run
 * first. It looks up the BackgroundExecutor and CollectionEvents bindings by key, and the members
 * binding of the DpsRecyclerView supertype. getDependencies then reports all three so the graph
 * can link them. injectMembers reads the two field values and hands the same object to the
 * supertype binding. The constructor gives only a members key, so this binding injects fields and
 * provides no instances.
 */
package com.adobe.ayv.browseview.view;

import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.collectionview.view.DpsRecyclerView;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for com.adobe.ayv.browseview.view.BrowseView
 */
public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView>
 {
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents>   _collectionEvents;
  private Binding<DpsRecyclerView>    _supertypeBinding;

  public BrowseView$$InjectAdapter()
  {
    super(null, "members/com.adobe.ayv.browseview.view.BrowseView", false, BrowseView.class);
  }

  /*
   * (non-Javadoc)
   *
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(final Linker linker)
  {
    // The keys are fully qualified class names and must match the bindings registered in the
    // application graph.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor",
                                                                    BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.ayv.analytics.CollectionEvents",
                                                                          BrowseView.class, getClass().getClassLoader());
    // The "members/" key asks for DpsRecyclerView's own field injector, not an instance of it.
    _supertypeBinding = (Binding<DpsRecyclerView>) linker.requestBinding("members/com.adobe.ayv.collectionview.view.DpsRecyclerView",
                                                                         BrowseView.class, getClass().getClassLoader(), false, true);
  }

  /*
   * (non-Javadoc)
   *
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_supertypeBinding);
  }

  /*
   * (non-Javadoc)
   *
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(final BrowseView object)
  {
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    // BrowseView's own fields are set before the supertype's members are injected into the same
    // object.
    _supertypeBinding.injectMembers(object);
  }
}
