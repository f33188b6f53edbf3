/*
 * Pairs a fade-in of the incoming view with a fade-out of the outgoing one, in an AnimatorSet from
 * the injected factory, and keeps the running set in _running. Every transition calls finish
 * first, so a new transition never overlaps an old one. The end listener restores visibility and
 * alpha, and it also clears _running, but only if its own set is still the current one.
 */
package com.adobe.ayv.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.adobe.ayv.MainApplication;

import javax.inject.Inject;

/**
 * Runs the transition between two states of a multi-state overlay: the new state fades in over
 * the old one, which is hidden at the end. Only one transition runs at a time.
 */
public class SlideshowAnimator {
    @Inject
    AnimatorSetFactory _animatorSetFactory;

    /**
     * This is the set currently animating, or null. Both finish and the end listener clear it.
     */
    private AnimatorSet _running;

    public SlideshowAnimator() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Shows {@code to} and hides {@code from} (nullable). A duration of 0 or less switches at once.
     * A transition still running is finished first.
     */
    public void transition(final View from, final View to, long durationMs) {
        finish();
        // The same view in and out (including both null) does nothing beyond finishing the
        // previous transition.
        if (from == to) {
            return;
        }
        to.setVisibility(View.VISIBLE);
        if (durationMs <= 0) {
            if (from != null) {
                from.setVisibility(View.GONE);
            }
            return;
        }

        // Starting from zero alpha keeps the new view invisible until the animator's first frame.
        to.setAlpha(0f);
        final AnimatorSet set = _animatorSetFactory.createAnimatorSet();
        final Animator fadeIn = ObjectAnimator.ofFloat(to, View.ALPHA, 0f, 1f);
        if (from != null) {
            set.playTogether(fadeIn, ObjectAnimator.ofFloat(from, View.ALPHA, 1f, 0f));
        } else {
            set.play(fadeIn);
        }
        set.setDuration(durationMs);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending (or cancelling) always leaves the views in their final, fully opaque form.
                if (from != null) {
                    from.setVisibility(View.GONE);
                    from.setAlpha(1f);
                }
                to.setAlpha(1f);
                // A later transition may already have replaced _running. Only the set that is
                // still current clears the field.
                if (_running == set) {
                    _running = null;
                }
            }
        });
        _running = set;
        set.start();
    }

    /**
     * Jumps a running transition to its end.
     */
    public void finish() {
        AnimatorSet running = _running;
        // _running is cleared before end(), so the end listener's identity check finds no match
        // and leaves the field alone.
        _running = null;
        if (running != null) {
            running.end();
        }
    }
}
