/*
 * Unboxes nullable wrappers, substituting false for a null Boolean and -1 for a null Integer or
 * Float.
 */
package com.adobe.ayv.utils;

public class PrimitiveUtils {
    public static boolean safeAssign(Boolean b) {
        return b != null ? b.booleanValue() : false;
    }

    public static int safeAssign(Integer i) {
        return i != null ? i.intValue() : -1;
    }

    public static float safeAssign(Float f) {
        return f != null ? f.floatValue() : -1f;
    }
}
