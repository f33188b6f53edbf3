/*
 * Enumerates three content access levels and converts text to one of them, ignoring case.
 */
package com.adobe.ayv.model.enums;

public enum AccessState {
    FREE,
    METERED, 
    PROTECTED;
    
    public static AccessState parse(String state) {
        if (state != null) {
            String lcState = state.toLowerCase();
                
            if (lcState.equals("free")) {
                return AccessState.FREE;
            }
            if (lcState.equals("metered")) {
                return AccessState.METERED;
            }
            if (lcState.equals("protected")) {
                return AccessState.PROTECTED;
            }
        }
        // Null input or any text other than the three names yields null, not an exception;
        // "METERED" matches, but "metered " with a trailing space does not.
        return null;
    }
}
