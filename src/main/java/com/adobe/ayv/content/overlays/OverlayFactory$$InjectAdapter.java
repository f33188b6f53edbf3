/*
 * Tells Dagger how to build and fill in the singleton OverlayFactory. attach looks up a binding
 * for each of the factory's eleven injected dependency types, and getDependencies reports those
 * bindings so the graph can be checked. get creates a factory with its no-argument constructor and
 * then copies one instance from each binding into the matching field. The binding fields are
 * shared state between these steps, so attach must run before getDependencies, get or
 * injectMembers.
 */
package com.adobe.ayv.content.overlays;

import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.pdf.PdfManager;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.MediaUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as the binding, members injector and provider for OverlayFactory at once, so the same
 * resolved bindings serve both creating a new factory and injecting an existing one.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory>
        implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
    /**
     * Each binding field is null until attach runs, and then holds the linker's binding for one
     * field type of OverlayFactory.
     */
    private Binding<RendererFactory> _rendererFactory;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;

    public OverlayFactory$$InjectAdapter() {
        // The first key lets callers request an OverlayFactory and the members/ key lets them
        // inject one. true marks the binding as a singleton, matching the @Singleton annotation on
        // OverlayFactory.
        super("com.adobe.ayv.content.overlays.OverlayFactory",
                "members/com.adobe.ayv.content.overlays.OverlayFactory",
                true, OverlayFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each request is keyed by the fully qualified class name, so moving or renaming a
        // dependency class without updating its key string leaves it unresolved.
        // OverlayFactory.class is named as the requester, and this adapter's class loader loads
        // the type.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
                "com.adobe.ayv.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding(
                "com.adobe.ayv.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass()
                        .getClassLoader());
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding(
                "com.adobe.ayv.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
        _pdfManager = (Binding<PdfManager>) linker.requestBinding(
                "com.adobe.ayv.pdf.PdfManager", OverlayFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.adobe.ayv.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.adobe.ayv.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding(
                "com.adobe.ayv.utils.ActivityLifecycleService", OverlayFactory.class, getClass().getClassLoader());
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding(
                "com.adobe.ayv.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.adobe.ayv.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
                "com.adobe.ayv.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding(
                "com.adobe.ayv.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(
            Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members-injection set and none into the get set, because
        // the factory has a no-argument constructor and receives all eleven through fields. A new
        // dependency needs a line here as well as in attach and injectMembers.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_bitmapUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_mediaUtils);
    }

    /**
     * Each call creates and injects a new factory; sharing one instance comes from the singleton
     * flag given to the superclass, not from this method.
     */
    @Override public OverlayFactory get() {
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(OverlayFactory object) {
        // Each get yields the instance that dependency's own binding supplies; a field left out
        // here would stay null in the factory.
        object._rendererFactory = _rendererFactory.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
