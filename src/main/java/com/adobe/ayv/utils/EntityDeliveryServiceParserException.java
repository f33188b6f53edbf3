/*
 * A checked exception for parser failures, so callers must catch or declare it; it carries a
 * message and, optionally, the lower-level cause.
 */
package com.adobe.ayv.utils;

/**
 * Thrown when a delivery service document cannot be read or does not have the expected shape.
 */
public class EntityDeliveryServiceParserException extends Exception {
    public EntityDeliveryServiceParserException(String message) {
        super(message);
    }

    public EntityDeliveryServiceParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
