/*
 * Implements every TransitionListener callback with an empty body, so a subclass overrides only
 * the events it reacts to.
 */
package com.adobe.ayv.transition;

import android.transition.Transition;

/**
 * A TransitionListener whose callbacks do nothing, so a listener overrides only the ones it needs.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {

    /**
     * An empty body rather than an abstract method, so overriding this callback stays optional.
     */
    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
