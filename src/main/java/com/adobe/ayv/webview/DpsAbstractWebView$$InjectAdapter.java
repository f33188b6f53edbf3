/*
 * Supplies the injected dependencies of a DpsAbstractWebView through Dagger's members injection.
 * attach looks up one binding per dependency from the linker. getDependencies reports those
 * bindings so the graph can link and check them. injectMembers copies each binding's value into
 * the matching field of the view. attach must run before the other two methods, because they read
 * the binding fields it fills.
 */
package com.adobe.ayv.webview;

import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsAbstractWebView>} implementation which satisfies
 * dependencies of instances of {@code DpsAbstractWebView}, as well as being injected itself.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView>
        implements MembersInjector<DpsAbstractWebView> {

    private Binding<SignalFactory> _signalFactory;
    private Binding<DpsGestureDetector> _centralGestureDetector;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter() {

        // No provide key is passed, so this binding can only inject an existing instance, found
        // under the members key. NOT_SINGLETON means nothing is cached between injections.
        super(null, "members/com.adobe.ayv.webview.DpsAbstractWebView", NOT_SINGLETON,
                DpsAbstractWebView.class);

    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {

        // Each request names the dependency by its type key. It passes the view class as the
        // requester for error reports and uses this adapter's class loader to find further
        // adapters.
        this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.ayv.signal.SignalFactory",
                DpsAbstractWebView.class, getClass().getClassLoader());

        this._centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.ayv.collectionview.gesture.DpsGestureDetector",
                DpsAbstractWebView.class, getClass().getClassLoader());

        this._backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor",
                DpsAbstractWebView.class, getClass().getClassLoader());

        this._networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.ayv.utils.NetworkUtils",
                DpsAbstractWebView.class, getClass().getClassLoader());

        this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils",
                DpsAbstractWebView.class, getClass().getClassLoader());

        this._webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.adobe.ayv.web.WebViewUtils",
                                        DpsAbstractWebView.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {

        // All six bindings go into the members set and none into the first set, because the view
        // is never constructed through this binding.
        injectMembersBindings.add(this._signalFactory);
        injectMembersBindings.add(this._centralGestureDetector);
        injectMembersBindings.add(this._backgroundExecutor);
        injectMembersBindings.add(this._networkUtils);
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this._webViewUtils);

    }

    @Override
    public void injectMembers(final DpsAbstractWebView object) {

        // Assigns straight to the view's fields, so those fields must not be private. get() is
        // called on every injection, so each view receives whatever the binding yields at that
        // moment.
        object._signalFactory = this._signalFactory.get();
        object._centralGestureDetector = this._centralGestureDetector.get();
        object._backgroundExecutor = this._backgroundExecutor.get();
        object._networkUtils = this._networkUtils.get();
        object._threadUtils = this._threadUtils.get();
        object._webViewUtils = this._webViewUtils.get();

    }

}
