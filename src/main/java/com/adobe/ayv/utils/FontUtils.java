/*
 * An empty injectable class with no state or behavior beyond a constructor the graph can call.
 */
package com.adobe.ayv.utils;

import javax.inject.Inject;

/**
 * Injectable placeholder: listed in ApplicationModule's injects, but no class in the app calls
 * any member of it yet.
 */
public class FontUtils {

    @Inject
    public FontUtils() {
    }
}
