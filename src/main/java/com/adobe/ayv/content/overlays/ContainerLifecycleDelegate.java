/*
 * Fans each lifecycle step and focus change of an overlay container out to its child contents, and
 * folds their readiness back into the container's own ready state. Each override first lets
 * OverlayLifecycleDelegate update the container, then calls bring for every child, which reads
 * that new state and focus. A child's ready signal calls updateReadyState, which takes the lowest
 * ReadyState among the active children. The active flag, kept as a set of inactive children, caps
 * a child at NEAR and keeps it unfocused, and changing the flag re-applies that child at once.
 */
package com.adobe.ayv.content.overlays;

import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegate;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.overlays.binding.OverlayBindingActionService;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * The lifecycle of an overlay view that holds other content (button images, multi-state states,
 * frame children): each lifecycle step and focus change is passed on to the children, and the
 * container is as ready as its least ready active child. An inactive child (e.g. a hidden state)
 * goes no further than NEAR and is not focused, so it loads but does not start. Other containers
 * (CrossfadeView) pass their steps on with {@link #bring}.
 */
public class ContainerLifecycleDelegate extends OverlayLifecycleDelegate {
    private final List<IContent> _children = new ArrayList<IContent>();
    /**
     * Children are active unless listed here, so a newly added child starts out active.
     */
    private final Set<IContent> _inactiveChildren = new HashSet<IContent>();

    /**
     * One shared handler, so adding it again for every child and step always points back at this
     * container.
     */
    private final Signal.Handler<IContent> _childReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent child) {
            updateReadyState();
        }
    };

    ContainerLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
                               boolean shouldAutoStart, int autoStartDelayMsec,
                               CollectionContext context, Executor executor, SignalFactory signalFactory) {
        super(content, bindingService, shouldAutoStart, autoStartDelayMsec, context, executor, signalFactory);
        // Without children the container is ready at once.
        updateReadyState();
    }

    /**
     * The child is brought to the container's current state at once, so a child added late catches
     * up, and its readiness counts from then on.
     */
    void addChild(IContent child) {
        _children.add(child);
        apply(child);
        updateReadyState();
    }

    void setChildActive(IContent child, boolean active) {
        // Set add and remove report whether anything changed, so setting a child to the state it
        // already has does nothing.
        final boolean changed = active ? _inactiveChildren.remove(child) : _inactiveChildren.add(child);
        if (changed) {
            apply(child);
            updateReadyState();
        }
    }

    @Override
    public void onOutside() {
        // super runs first so that bring reads the container's new state; the other order would
        // leave children one step behind.
        super.onOutside();
        applyToChildren();
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        super.onFar(subPriority, location);
        applyToChildren();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);
        applyToChildren();
    }

    @Override
    public void onInView() {
        super.onInView();
        applyToChildren();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        applyToChildren();
    }

    @Override
    public void onFocus() {
        super.onFocus();
        applyToChildren();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        applyToChildren();
    }

    private void applyToChildren() {
        for (IContent child : _children) {
            apply(child);
        }
    }

    private void apply(IContent child) {
        bring(this, child, !_inactiveChildren.contains(child), _childReadyHandler);
    }

    /**
     * Brings one child to the container's state and focus, as far as the child is allowed to go;
     * readyHandler hears the child's readiness.
     */
    public static void bring(ContentLifecycleDelegate container, IContent child, boolean active,
                             Signal.Handler<IContent> readyHandler) {
        final IContentLifecycle delegate = child.getLifecycleDelegate();
        final LoadPriority loadPriority = container.getLoadPriority();
        // Without a load priority, children get sub-priority 0.
        final int subPriority = loadPriority != null ? loadPriority.getSubPriority() : 0;
        final WindowLocation location = container.getWindowLocation();

        IContentLifecycle.LifecycleState target = container.getLifecycleState();
        // Only IN_VIEW is capped; at FAR, OUTSIDE or EXIT_FAR an inactive child follows the
        // container like any other.
        if (!active && target == IContentLifecycle.LifecycleState.IN_VIEW) {
            target = IContentLifecycle.LifecycleState.NEAR;
        }
        // A step is sent only when the child differs, so calling bring again repeats nothing, and
        // states not named in the switch send no step.
        if (delegate.getLifecycleState() != target) {
            switch (target) {
                case IN_VIEW:
                    delegate.onInView();
                    break;
                case NEAR:
                    delegate.onNear(subPriority, location);
                    break;
                case FAR:
                    delegate.onFar(subPriority, location);
                    break;
                case OUTSIDE:
                    delegate.onOutside();
                    break;
                case EXIT_FAR:
                    delegate.onExitFar();
                    break;
            }
        }

        // A child is focused only when it is active and the container is focused.
        final boolean focused = active && container.isFocused();
        if (delegate.isFocused() != focused) {
            if (focused) {
                delegate.onFocus();
            } else {
                delegate.onUnfocus();
            }
        }

        // A child drops its ready handlers on exit-far, so the handler is added again each time.
        if (target != IContentLifecycle.LifecycleState.EXIT_FAR) {
            delegate.addReadyToDisplayHandler(readyHandler);
        }
    }

    private void updateReadyState() {
        // Starts from FULL, so with no active children the container is fully ready.
        ReadyState least = ReadyState.FULL;
        for (IContent child : _children) {
            if (!_inactiveChildren.contains(child)) {
                final ReadyState childState = child.getLifecycleDelegate().getReadyState();
                // A lower ordinal means less ready, so a single active child not yet at FULL pulls
                // the container below FULL.
                if (childState.ordinal() < least.ordinal()) {
                    least = childState;
                }
            }
        }
        setReadyState(least);
    }
}
