/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.adobe.ayv.utils;

public class ModificationKey {
}
