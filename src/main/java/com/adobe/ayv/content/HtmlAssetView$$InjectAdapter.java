/*
 * Injects dependencies into an already constructed HtmlAssetView. attach resolves bindings through
 * the Linker for the content lifecycle delegate factory, ThreadUtils, DeviceUtils and the
 * DpsAbstractWebView members binding. getDependencies reports all four as members-injection
 * dependencies, and injectMembers copies each binding's value into the view's fields before
 * running the supertype injection. attach must run before injectMembers, because the binding
 * fields stay null until then.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // The null provide key means this binding cannot create HtmlAssetView itself; it only fills
    // the fields of instances built elsewhere.
    super(null, "members/com.adobe.ayv.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.ayv.utils.DeviceUtils", HtmlAssetView.class, getClass().getClassLoader());
    // The members/ key asks for the parent class's field injector rather than a provider, so
    // inherited @Inject fields get filled too.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.ayv.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }
}
