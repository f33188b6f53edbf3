/*
 * Stand-in for the PDF engine's native loader (the engine is not served). There is no native
 * library, so initialisation always fails and the app keeps to its other PDF path.
 */
package com.adobe.reader;

import android.util.Log;

public final class JNIInitializer {
    private JNIInitializer() {
    }

    public static boolean ensureInit(final String soPath) {
        Log.d("ReaderStandIn", "JNIInitializer.ensureInit(" + soPath + "): no native engine in this build");
        return false;
    }
}
