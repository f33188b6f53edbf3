/*
 * Wraps a bitmap with a reference count that starts at 1. retain raises the count and release
 * lowers it. The release that reaches zero hands the wrapper to the pool's onReleased, or recycles
 * the bitmap when there is no pool. Once the count is zero, both retain and release throw, so a
 * released wrapper can't be brought back.
 */
package com.adobe.ayv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

/**
 * A bitmap shared by reference count. It starts with one reference; when the last one is released
 * the bitmap goes back to its pool (or is recycled when there is no pool).
 */
public class RefCountedBitmap {
    private final Bitmap _bitmap;
    private final BitmapPool _pool;
    /**
     * Guarded by the instance monitor; it never goes below zero, because both mutators throw
     * first.
     */
    private int _refCount = 1;

    RefCountedBitmap(final Bitmap bitmap, final BitmapPool pool) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap must not be null");
        }
        _bitmap = bitmap;
        _pool = pool;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    /**
     * The factory hands over the options the bitmap was decoded with; nothing reads them.
     */
    public void setOptions(final Options options) {
    }

    /**
     * Adds a reference, for a second holder of the bitmap.
     */
    public synchronized RefCountedBitmap retain() {
        if (_refCount <= 0) {
            throw new IllegalStateException("The bitmap has already been released.");
        }
        _refCount++;
        return this;
    }

    /**
     * Drops a reference. The last release hands the bitmap back to the pool.
     */
    public void release() {
        final boolean last;
        synchronized (this) {
            if (_refCount <= 0) {
                throw new IllegalStateException("The bitmap has already been released.");
            }
            _refCount--;
            last = _refCount == 0;
        }

        // The pool is called after leaving this wrapper's monitor. Only the thread that took the
        // count to zero gets here, and it doesn't hold this lock while it takes the pool's.
        if (last) {
            if (_pool != null) {
                _pool.onReleased(this);
            } else {
                _bitmap.recycle();
            }
        }
    }

    public synchronized int getRefCount() {
        return _refCount;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + _bitmap.getWidth() + "x" + _bitmap.getHeight() + ", refs:" + getRefCount() + ")";
    }
}
