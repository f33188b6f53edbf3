/*
 * Dagger members-injection binding for DpsWebViewJavascriptInterface that supplies its
 * ExternalIntentHandler and ThreadUtils. attach asks the Linker for both bindings, getDependencies
 * lists them as members-injection dependencies, and injectMembers assigns their instances to the
 * interface's package-private fields. The linker must call attach before injectMembers, because
 * the binding fields are null until attach runs.
 */
package com.adobe.ayv.webview;

import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding adapter that injects the members of {@link DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils> _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // The members key with a null provide key means this adapter only injects fields into
        // instances built elsewhere; false marks it as not a singleton.
        super(null, "members/com.adobe.ayv.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.adobe.ayv.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        // Each call to get asks the binding for an instance at injection time, so whether
        // instances are shared depends on how those bindings are scoped.
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils = _threadUtils.get();
    }
}
