/*
 * Names the nine slots of a window around the in-view element, each with a lifecycle state, a
 * signed distance, a sub-priority and an enabled flag. Right and down distances are positive and
 * left and up negative; near slots are 1 away and far slots 2. The sub-priority orders right,
 * down, left and up within one ring.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation {
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    private final boolean _enabled;
    private final LifecycleState _initialState;
    /**
     * The only mutable field: enum constants are shared across the process, so a setLifecycleState
     * call is seen by every user until reset restores the initial state.
     */
    private LifecycleState _state;

    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;

    WindowLocation(LifecycleState initial, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled) {
        _initialState = initial;
        _state = initial;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(LifecycleState state) {
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void reset() {
        _state = _initialState;
    }
}
