/*
 * Returns a fresh, unconfigured AnimatorSet on every call, giving overlay code one place where
 * animation creation can be swapped out.
 */
package com.adobe.ayv.content.overlays;

import android.animation.AnimatorSet;

/**
 * Makes the animator sets of overlay transitions. One shared instance is provided by the
 * application module, so tests can replace it with one that runs animations at once.
 */
public class AnimatorSetFactory {

    public AnimatorSetFactory() {}

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
