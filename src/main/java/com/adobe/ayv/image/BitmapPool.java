/*
 * Hands out mutable bitmaps wrapped in RefCountedBitmap and takes them back when their last
 * reference is released, so a later request with the same width, height and config can reuse one
 * instead of allocating. Free bitmaps wait in per-key FIFO lists. Their total byte count is kept
 * in _freeBytes and capped at an eighth of the VM heap limit, and a release that would pass the
 * cap recycles the oldest free bitmaps first. Wrappers that have been handed out are held weakly
 * in _inUse, and onReleased pools a bitmap only if its wrapper is still in that set. All pool
 * state is guarded by the instance monitor.
 */
package com.adobe.ayv.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Pool of mutable bitmaps keyed by size and config. Released ref-counted bitmaps come back here
 * and are handed out again by getBitmap, up to a byte budget of free bitmaps; the rest are
 * recycled.
 */
@Singleton
public class BitmapPool {
    /**
     * Share of the VM heap that free (unused) pooled bitmaps may take.
     */
    private static final int FREE_BUDGET_DIVISOR = 8;

    /**
     * Heap kept free when deciding whether a new bitmap can be allocated.
     */
    private static final long HEAP_RESERVE_BYTES = 4 * 1024 * 1024;

    /**
     * Free bitmaps grouped by key(width, height, config). Each list is taken from the front and
     * refilled at the back. The map keeps keys in first-insertion order, and that is the order in
     * which trimFreeBytes empties them.
     */
    private final Map<String, LinkedList<Bitmap>> _freeBitmaps = new LinkedHashMap<>();
    /**
     * Sum of getByteCount over every bitmap in _freeBitmaps; each add or remove adjusts it by that
     * same bitmap's count.
     */
    private long _freeBytes = 0;
    private final long _maxFreeBytes;

    /**
     * The bitmaps handed out and not yet released, held weakly.
     */
    private final Set<RefCountedBitmap> _inUse = Collections.newSetFromMap(new WeakHashMap<RefCountedBitmap, Boolean>());

    @Inject
    public BitmapPool() {
        // For example, a 256 MiB heap limit gives 268435456 / 8 = 33554432 bytes, or 32 MiB, of
        // free budget.
        _maxFreeBytes = Runtime.getRuntime().maxMemory() / FREE_BUDGET_DIVISOR;
    }

    /**
     * Returns a mutable bitmap of the size and config, reused from the pool when one is free,
     * newly allocated otherwise. Returns null when the bitmap cannot be allocated.
     *
     * @param erase whether a reused bitmap is cleared to transparent first.
     */
    public synchronized RefCountedBitmap getBitmap(final Dimension size, final Bitmap.Config config, final boolean erase) {
        if (size == null || size.width <= 0 || size.height <= 0) {
            return null;
        }

        Bitmap bitmap = null;
        // For example, a 100x50 ARGB_8888 request looks up "100x50:ARGB_8888".
        final LinkedList<Bitmap> free = _freeBitmaps.get(key(size.width, size.height, config));
        if (free != null && !free.isEmpty()) {
            bitmap = free.removeFirst();
            _freeBytes -= bitmap.getByteCount();
            // Without erase, a reused bitmap still holds the pixels of its previous holder.
            if (erase) {
                bitmap.eraseColor(Color.TRANSPARENT);
            }
        } else {
            // When the heap looks too full, every free bitmap is recycled first. The allocation is
            // then tried even if the check would still fail, and an OutOfMemoryError becomes a
            // null result.
            if (!canCreateBitmap(size.width, size.height, config)) {
                drain();
            }
            try {
                bitmap = Bitmap.createBitmap(size.width, size.height, config);
            } catch (OutOfMemoryError e) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap out of memory for %dx%d", size.width, size.height);
                return null;
            }
        }

        // New and reused bitmaps alike get a fresh wrapper with one reference and are recorded in
        // _inUse, so that their release comes back here.
        return track(new RefCountedBitmap(bitmap, this));
    }

    /**
     * Wraps a decoded bitmap; null gives null.
     */
    public synchronized RefCountedBitmap refCountBitmap(final Bitmap bitmap, final Options options) {
        return bitmap == null ? null : track(new RefCountedBitmap(bitmap, this));
    }

    /**
     * Wraps a bitmap copied from a PDF renderer; null gives null.
     */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final Options options) {
        // track returns the object it was given, so the cast to RefCountedPdfBitmap always holds.
        return bitmap == null ? null : (RefCountedPdfBitmap) track(new RefCountedPdfBitmap(bitmap, this));
    }

    /**
     * Whether the heap has room for a new bitmap of the size and config.
     */
    public boolean canCreateBitmap(final int width, final int height, final Bitmap.Config config) {
        final Runtime runtime = Runtime.getRuntime();
        // Heap in use is what the VM has claimed minus the free part of it. Whatever remains below
        // maxMemory, less the 4 MiB reserve, must cover the bitmap. For example, a 1000x1000
        // ARGB_8888 bitmap needs 1000*1000*4 = 4,000,000 bytes.
        final long used = runtime.totalMemory() - runtime.freeMemory();
        final long available = runtime.maxMemory() - used - HEAP_RESERVE_BYTES;
        // Width is widened to long before the multiplication, so large sizes don't overflow int.
        return (long) width * height * bytesPerPixel(config) <= available;
    }

    /**
     * Recycles every free bitmap in the pool. Bitmaps in use are not touched.
     */
    public synchronized void drain() {
        for (final List<Bitmap> bitmaps : _freeBitmaps.values()) {
            for (final Bitmap bitmap : bitmaps) {
                bitmap.recycle();
            }
        }
        // Clearing the map also drops the emptied lists, and resetting _freeBytes keeps the byte
        // count in step with the now empty pool.
        _freeBitmaps.clear();
        _freeBytes = 0;
    }

    /**
     * Drains the pool.
     *
     * @param dumpWeakRefBitmaps also forget the bitmaps still in use, so that their release no
     *                           longer returns them to the pool but recycles them.
     */
    public synchronized void releaseResources(final boolean dumpWeakRefBitmaps) {
        drain();
        if (dumpWeakRefBitmaps) {
            // Wrappers that are still out stay usable. Their last release now finds them
            // untracked, so the bitmap is recycled instead of pooled.
            _inUse.clear();
        }
    }

    /**
     * Number of bitmaps handed out and not yet released.
     */
    public synchronized int getInUseCount() {
        return _inUse.size();
    }

    /**
     * Number of free bitmaps waiting to be reused.
     */
    public synchronized int getFreeCount() {
        int count = 0;
        for (final List<Bitmap> bitmaps : _freeBitmaps.values()) {
            count += bitmaps.size();
        }
        return count;
    }

    /**
     * Called by the last release of a bitmap from this pool.
     */
    synchronized void onReleased(final RefCountedBitmap refCountedBitmap) {
        final Bitmap bitmap = refCountedBitmap.getBitmap();
        final boolean tracked = _inUse.remove(refCountedBitmap);

        // The following are recycled rather than pooled: wrappers forgotten by
        // releaseResources(true), bitmaps already recycled, immutable bitmaps, and bitmaps without
        // a config. getBitmap hands out only mutable bitmaps and looks them up by config.
        if (!tracked || bitmap.isRecycled() || !bitmap.isMutable() || bitmap.getConfig() == null) {
            bitmap.recycle();
            return;
        }

        // The trim target leaves exactly enough room for this bitmap. For example, with a 32 MiB
        // budget, 30 MiB already free and a 4 MiB bitmap coming back, the target is 28 MiB, so at
        // least 2 MiB of the oldest free bitmaps are recycled.
        final int bytes = bitmap.getByteCount();
        // Oldest free bitmaps make room for the new one.
        trimFreeBytes(_maxFreeBytes - bytes);
        // A bitmap larger than the whole budget made the target negative, so the trim above has
        // already emptied the pool; this bitmap is then recycled too.
        if (bytes > _maxFreeBytes) {
            bitmap.recycle();
            return;
        }

        final String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        LinkedList<Bitmap> free = _freeBitmaps.get(key);
        if (free == null) {
            free = new LinkedList<>();
            _freeBitmaps.put(key, free);
        }
        // Appended at the back, so the least recently released bitmap of a key is the first one
        // reused.
        free.addLast(bitmap);
        _freeBytes += bytes;
    }

    private void trimFreeBytes(final long maxBytes) {
        // Lists are visited in key insertion order over a copy of the values, taking the oldest
        // bitmaps of each key before moving to the next key. A target of zero or less empties
        // every list.
        final Iterator<LinkedList<Bitmap>> lists = new ArrayList<>(_freeBitmaps.values()).iterator();
        while (_freeBytes > maxBytes && lists.hasNext()) {
            final LinkedList<Bitmap> free = lists.next();
            while (_freeBytes > maxBytes && !free.isEmpty()) {
                final Bitmap bitmap = free.removeFirst();
                _freeBytes -= bitmap.getByteCount();
                bitmap.recycle();
            }
        }
        // Keys emptied here are dropped. A list emptied by getBitmap stays in the map until the
        // next trim or drain.
        _freeBitmaps.values().removeIf(List::isEmpty);
    }

    private RefCountedBitmap track(final RefCountedBitmap refCountedBitmap) {
        _inUse.add(refCountedBitmap);
        return refCountedBitmap;
    }

    private static String key(final int width, final int height, final Bitmap.Config config) {
        // The config's name forms the key, for example "640x480:RGB_565"; a null config gives a
        // key ending in ":null".
        return width + "x" + height + ":" + config;
    }

    private static int bytesPerPixel(final Bitmap.Config config) {
        // Estimate used only by canCreateBitmap; ARGB_8888 and every config not listed count as 4
        // bytes.
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        return 4;
    }
}
