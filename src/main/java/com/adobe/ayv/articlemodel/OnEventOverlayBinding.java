/*
 * Pairs an event type (CLICK is the only one) with an untyped action; the reader sets that action
 * to an OpenLinkAction.
 */
package com.adobe.ayv.articlemodel;

/**
 * Binds an action (such as an OpenLinkAction) to an event of an overlay.
 */
public class OnEventOverlayBinding {
    public enum Type {
        CLICK
    }

    public final Type type;
    public Object action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }
}
