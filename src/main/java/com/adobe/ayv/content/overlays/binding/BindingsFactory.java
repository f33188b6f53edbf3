/*
 * Filters a button overlay's bindings down to one event type, maps each action to a Runnable
 * through createActionTask, and combines the results. Only OpenLinkAction produces a task; any
 * other action is logged and dropped. An event with no usable task yields null, so callers must
 * check the result before running it.
 */
package com.adobe.ayv.content.overlays.binding;

import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.OnEventOverlayBinding;
import com.adobe.ayv.articlemodel.OpenLinkAction;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns the actions bound to an overlay event into runnable tasks.
 */
@Singleton
public class BindingsFactory {

    @Inject
    public BindingsFactory() {}

    /**
     * Returns one task that runs every action bound to the event on the overlay (several run in
     * parallel), or null when nothing is bound to it. Only button overlays carry bindings.
     */
    public Runnable createTask(CollectionContext context, Article article, Overlay overlay,
                               OnEventOverlayBinding.Type event) {
        if (!(overlay instanceof ButtonOverlay)) {
            return null;
        }
        final List<Runnable> tasks = new ArrayList<Runnable>();
        for (OnEventOverlayBinding binding : ((ButtonOverlay) overlay).bindings) {
            // Bindings for other event types are ignored.
            if (binding.type == event) {
                final Runnable task = createActionTask(context, article, overlay, binding.action);
                // A null task (an unsupported action kind) is skipped, so one such action does not
                // stop the others bound to the same event.
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        if (tasks.isEmpty()) {
            return null;
        }
        // A single task is returned as it is, without a wrapper. Two or more go into a
        // ParallelActionTask.
        return tasks.size() == 1 ? tasks.get(0) : new OverlayActionTasks.ParallelActionTask(tasks);
    }

    /**
     * The task of one action, or null for an action kind that has no task.
     */
    public Runnable createActionTask(CollectionContext context, Article article, Overlay overlay, Object action) {
        if (action instanceof OpenLinkAction) {
            return new OverlayActionTasks.OpenLinkActionTask(context, article, overlay, (OpenLinkAction) action);
        }
        // The action is logged with the overlay id so that dropped bindings can be traced.
        DpsLog.w(DpsLogCategory.OVERLAYS, "BindingsFactory: no task for action %s on overlay %s", action, overlay.id);
        return null;
    }
}
