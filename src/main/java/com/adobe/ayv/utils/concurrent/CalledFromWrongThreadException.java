/*
 * An unchecked exception, so thread checks can throw it from any method without a throws clause;
 * it carries only a message.
 */
package com.adobe.ayv.utils.concurrent;

/**
 * Thrown when a method is called on a thread it must not run on (e.g. UI work off the main
 * thread, or blocking work on it).
 */
public class CalledFromWrongThreadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
