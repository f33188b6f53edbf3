/*
 * Content that can be rescaled within a viewport, optionally with a fast transition.
 */
package com.adobe.ayv.content;

import android.graphics.Rect;

public interface IScalableContent {
    void setViewportWhenScaled(Rect viewport, boolean fastTransition);
    void setScalingFactor(float scalingFactor, float minimumScalingFactor, Rect viewport, boolean fastTransition);
}
