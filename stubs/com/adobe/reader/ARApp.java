/*
 * Stand-in for the PDF engine's application object (the engine is not served). It keeps the
 * context and one bitmap pool. The app lists it for static injection, so it has an injected
 * static field.
 */
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public final class ARApp {
    @Inject
    static Context _injectedContext;

    private static Context _context = null;
    private static final ARBitmapPool _bitmapPool = new ARBitmapPool();

    private ARApp() {
    }

    public static synchronized void init(final Context context) {
        _context = context;
    }

    public static synchronized Context getContext() {
        return _context != null ? _context : _injectedContext;
    }

    public static ARBitmapPool getBitmapPool() {
        return _bitmapPool;
    }
}
