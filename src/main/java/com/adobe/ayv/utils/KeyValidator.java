/*
 * Callers pass a ModificationKey and get a yes or no answer; each implementation decides the rule.
 */
package com.adobe.ayv.utils;

/**
 * Something that decides whether a ModificationKey allows changing it.
 */
public interface KeyValidator {

    boolean validateKey(ModificationKey key);
}
