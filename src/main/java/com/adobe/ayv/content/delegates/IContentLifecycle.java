/*
 * Defines the lifecycle contract for content in the collection view: window transitions, focus
 * changes, ready state with its handlers, and visibility blockers with their change signal.
 */
package com.adobe.ayv.content.delegates;

import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.signal.Signal;

public interface IContentLifecycle {
    /**
     * Declaration order matters: HtmlAssetLifecycleDelegate compares ordinals against OUTSIDE, so
     * FAR, NEAR and IN_VIEW must stay after it and EXIT_FAR before it.
     */
    public enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW,
    }

    /**
     * ContentLifecycleDelegate starts at NONE and notifies ready-to-display handlers on any change
     * between these values.
     */
    public enum ReadyState {
        NONE,
        PARTIAL,
        FULL,
    }

    public void onOutside();

    public void onFar(int subPriority, WindowLocation location);

    public void onNear(int subPriority, WindowLocation location);

    public void onInView();

    public void onExitFar();

    public void onFocus();

    public void onUnfocus();

    public LifecycleState getLifecycleState();

    public boolean isFocused();

    public void setReadyState(ReadyState state);

    public ReadyState getReadyState();

    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    public boolean addVisibilityBlocker(Object blocker);

    public boolean removeVisibilityBlocker(Object blocker);

    public Signal<Integer> getChangingVisibilitySignal();
}
