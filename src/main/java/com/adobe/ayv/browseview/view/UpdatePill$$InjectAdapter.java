/*
 * Sets the one injected field of an UpdatePill. attach requests the BackgroundExecutor binding by
 * class name, getDependencies reports it for linking, and injectMembers stores its value in the
 * pill's package-private _executor field.
 */
package com.adobe.ayv.browseview.view;

import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UpdatePill$$InjectAdapter extends Binding<UpdatePill> implements MembersInjector<UpdatePill>
{
  private Binding<BackgroundExecutor> _executor;

  public UpdatePill$$InjectAdapter()
  {
    super(null, "members/com.adobe.ayv.browseview.view.UpdatePill", false, UpdatePill.class);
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
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor",
                                                                    UpdatePill.class, getClass().getClassLoader());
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
  }

  /*
   * (non-Javadoc)
   *
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(final UpdatePill object)
  {
    // The binding must have been attached by the linker, or this call has nothing to read from.
    object._executor = _executor.get();
  }
}
