/*
 * Dagger members-injection binding for WebOverlayView, keyed by the "members/" form of its class
 * name. attach asks the Linker for the ContentLifecycleDelegateFactory binding and for the members
 * binding of DpsAbstractWebView. getDependencies reports both as members-injection dependencies.
 * injectMembers fills the view's factory field, then hands the same object to the supertype
 * binding. attach has to run before injectMembers, since both binding fields stay null until then.
 */
package com.adobe.ayv.content.overlays.web;

import com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.ayv.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding used to inject fields into a {@link WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView>
{

    //  - injected fields -
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

    //  - injected supertype -
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter()
    {
        // No provision key is given, only the members key, and singleton is false, so this binding
        // injects an existing instance rather than creating one.
        super(null, "members/com.adobe.ayv.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(final Linker linker)
    {
        _contentLifecycleDelegateFactory =
                (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.ayv.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.ayv.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(),
                                                                        /* mustHaveInjections */
                                                                        false, /* library */
                                                                        true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(final WebOverlayView object)
    {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // The supertype runs after this class's own field, on the same object.
        supertype.injectMembers(object);
    }

}
