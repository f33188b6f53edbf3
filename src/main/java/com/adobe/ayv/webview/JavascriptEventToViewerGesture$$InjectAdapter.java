/*
 * Dagger members injector for JavascriptEventToViewerGesture. attach resolves the
 * DpsGestureDetector binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its value into _centralGestureDetector. It provides no instances itself.
 */
package com.adobe.ayv.webview;

import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Generated binding from Dagger.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture>{
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // A null provide key means the type cannot be requested as a dependency. It can only have its
    // field injected into an instance built elsewhere, as its constructor does through the
    // application graph.
    super(null, "members/com.adobe.ayv.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("com.adobe.ayv.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
