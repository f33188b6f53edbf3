/*
 * Dagger binding that both creates InAppBrowserFragment instances and fills their three injected
 * fields. The linker calls attach first, which looks up the WebViewUtils, ExternalIntentHandler
 * and WebViewClientFactory bindings by their type keys. getDependencies then reports them as
 * members-injection dependencies. get and injectMembers read those bindings, so they work only
 * after attach has run.
 */
package com.adobe.ayv.webview;

import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated binding from Dagger.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment>{
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The first key lets the fragment itself be requested as a dependency, the second serves
    // members injection, and false marks the binding as not a singleton.
    super("com.adobe.ayv.webview.InAppBrowserFragment", "members/com.adobe.ayv.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.adobe.ayv.web.WebViewUtils", InAppBrowserFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.adobe.ayv.utils.ExternalIntentHandler", InAppBrowserFragment.class, getClass().getClassLoader());
    _webViewClientFactory = (Binding<WebViewClientFactory>)linker.requestBinding("com.adobe.ayv.webview.WebViewClientFactory", InAppBrowserFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  @Override
  public InAppBrowserFragment get() {
    // Built with the no-argument constructor, then its fields are filled from the bindings
    // resolved in attach.
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InAppBrowserFragment object) {
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }
}
