package com.adobe.ayv.content;

import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing dependencies on members in a class.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  /**
   * Members-only binding: ScrollView2D is not built by the graph. Its fields are filled in on an
   * existing instance.
   */
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;
  private Binding<ThreadUtils> _threadUtils;

  public ScrollView2D$$InjectAdapter() {
    // Null provide key and a false singleton flag, because this adapter only injects members and
    // cannot construct ScrollView2D.
    super(
      null,
      "members/com.adobe.ayv.content.ScrollView2D",
      false, 
      ScrollView2D.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.ayv.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.adobe.ayv.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather the list of dependencies of a given binding.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are field dependencies, so nothing is added to getBindings.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  /**
   * Used internally to inject fields.
   */
  @Override 
  public void injectMembers(ScrollView2D object) {
    // Direct assignment needs these ScrollView2D fields to stay non-private in this package.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }

}
