/*
 * Tracks where a piece of content sits relative to the visible window and derives its loading
 * priority from that. Callers drive it through the on* transitions, each recording the previous
 * state, the new state and the window location. Far, near and in-view also refresh the load
 * priority, while exit-far clears the priority and drops every ready-to-display handler.
 * Separately, it keeps the ready state, notifying handlers with the content whenever that state
 * changes, and a set of visibility blockers that hides the content's view while any blocker is
 * held.
 */
package com.adobe.ayv.content.delegates;

import android.view.View;

import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {
    protected LoadPriority _loadPriority;
    /**
     * A new delegate starts OUTSIDE with no location and no load priority until the first far,
     * near or in-view call.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Visibility changes only when this set goes from empty to non-empty or from non-empty to
     * empty.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers registered on the signal, so a handler added twice is registered once
     * and removing an unknown handler does nothing.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(final IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.<IContent>createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.<Integer>createSignal();
    }

    @Override
    public void onOutside() {
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        // The load priority is left as it was; only exit-far clears it.
        _location = null;
    }

    @Override
    public void onFar(final int subPriority, final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;

        updateLoadPriority(subPriority);
    }

    @Override
    public void onNear(final int subPriority, final WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;

        updateLoadPriority(subPriority);
    }

    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;

        // In-view always uses sub-priority 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        // Handlers are dropped from the signal and from the mirror set together so the two stay in
        // step.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state) {
        synchronized (_readyState) {
            // Setting the same state again dispatches nothing.
            if (_readyState != state) {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (_readyState) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean added = _visibilityBlockers.add(blocker);

        // Returns true only when this blocker is the first one, which is also the only case that
        // hides the view; a duplicate or an additional blocker returns false. Example: adding A
        // returns true and hides the view, adding B returns false, and adding A again returns
        // false.
        if (added && _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
        } else {
            added = false;
        }

        return added;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean removed = false;

        // The view becomes visible again only when the last blocker leaves. Example: with A and B
        // held, removing A returns false and the view stays hidden, then removing B returns true.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            setContentVisibility(blocker, View.VISIBLE);
            removed = true;
        }

        return removed;
    }

    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        // Listeners receive the View visibility constant that was just applied.
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    protected void updateLoadPriority(int subPriority) {
        // A new LoadPriority is made only when the content type, state or sub-priority differs, so
        // repeated calls with the same values keep the same object. Example: onNear(2, loc) twice
        // keeps one instance, and a later onInView builds a new one with IN_VIEW and 0.
        if (_loadPriority == null
                || _loadPriority.getContentType() != _contentType
                || _loadPriority.getLifecycleState() != _state
                || _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
