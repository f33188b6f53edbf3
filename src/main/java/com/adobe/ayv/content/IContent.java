package com.adobe.ayv.content;

import android.view.View;

import com.adobe.ayv.content.delegates.IContentLifecycle;

/**
 * A content control whose lifecycle delegate drives it. It reports a memory estimate for each
 * lifecycle state.
 */
public interface IContent {
    /**
     * This is the Lifecycle delegate (aka helper) for this Content control. It
     * controls the "life and death" of this object.
     */
    IContentLifecycle getLifecycleDelegate();

    /**
     * Returns a view representing the Control.
     */
    View getView();

    /**
     * Underlying view's set layer type.
     */
    boolean setLayerType(int layerType);

    /**
     * Allow the Content to provide an approximation to the system, of its memory usage
     * in the given LifecycleState.
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
}
