/*
 * Provides MediaPlaybackManager instances and injects their MediaUtils field. attach looks up the
 * MediaUtils binding, which must happen before get or injectMembers dereference it.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Both keys are set, so this binding can construct instances as well as inject them; true
    // marks it singleton-scoped.
    super("com.adobe.ayv.content.MediaPlaybackManager", "members/com.adobe.ayv.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.ayv.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaUtils);
  }

  @Override public MediaPlaybackManager get() {
    // The constructor may already inject through the application graph; injectMembers then assigns
    // _mediaUtils from this binding regardless.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    object._mediaUtils = _mediaUtils.get();
  }
}
