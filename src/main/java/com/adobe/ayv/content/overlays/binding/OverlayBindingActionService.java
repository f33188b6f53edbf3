/*
 * Wires a click listener onto each registered overlay view. While the collection fragment is
 * attached, a click runs the overlay's CLICK binding task on the executor. The binding factory is
 * injected from the application graph in the constructor. postConstruct must supply the collection
 * context before any overlay registers, because registerOverlay passes that context to the
 * factory. The map of registered views ties each overlay to the one view that currently holds its
 * listener, so registering again or unregistering can clear the old listener.
 */
package com.adobe.ayv.content.overlays.binding;

import android.view.View;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.OnEventOverlayBinding;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.model.Article;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Hooks the events of registered overlay views to the actions bound to them: a click on the view
 * runs the overlay's CLICK bindings on the executor. One service per collection; overlays register
 * while they are near the reader and unregister when they leave.
 */
public class OverlayBindingActionService {
    @Inject
    BindingsFactory _bindingsFactory;

    private final Executor _executor;
    private final CollectionFragment _fragment;
    private CollectionContext _context;

    // Keyed by overlay identity; only touched on the UI thread.
    private final Map<Overlay, View> _registeredViews = new HashMap<Overlay, View>();

    public OverlayBindingActionService(Executor executor, CollectionFragment fragment) {
        _executor = executor;
        _fragment = fragment;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void postConstruct(CollectionContext context) {
        _context = context;
    }

    /**
     * Registering the same overlay and view again does nothing; a new view replaces the old one.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        // The view is compared by identity: if the same view is already wired for this overlay,
        // nothing is redone.
        if (_registeredViews.get(overlay) == view) {
            return;
        }
        // Clears the listener on any earlier view of this overlay before the new one is wired, so
        // two views never both run the task.
        unregisterOverlay(article, overlay);

        final Runnable clickTask = _bindingsFactory.createTask(_context, article, overlay, OnEventOverlayBinding.Type.CLICK);
        // With no CLICK binding the overlay stays unregistered, and after the unregister above no
        // view keeps a listener for it.
        if (clickTask == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actions only run while the collection fragment is attached to its activity.
                if (_fragment.isAdded()) {
                    _executor.execute(clickTask);
                }
            }
        });
        _registeredViews.put(overlay, view);
    }

    public void unregisterOverlay(Article article, Overlay overlay) {
        final View view = _registeredViews.remove(overlay);
        if (view != null) {
            view.setOnClickListener(null);
        }
    }
}
