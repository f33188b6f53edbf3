/*
 * Stand-in for the PDF engine's application object (the engine is not served). It holds one
 * bitmap pool. The app lists it for static injection, so it has an injected static field.
 */
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public final class ARApp {
    @Inject
    static Context _injectedContext;

    private static final ARBitmapPool _bitmapPool = new ARBitmapPool();

    private ARApp() {
    }

    public static void init(final Context context) {
    }

    public static ARBitmapPool getBitmapPool() {
        return _bitmapPool;
    }
}
