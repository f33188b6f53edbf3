/*
 * Holds one byte budget and a per-pass running total, both guarded by the instance lock, so
 * content on any thread can reserve. A pass resets the total. Each reserveMemory call adds an
 * estimate only if the total stays within the budget, so callers that reserve nearest-first get
 * the nearest contents in. Out-of-memory reports lower the budget for all later passes. These
 * reports and window invalidations reach their listeners through posts to the main looper.
 */
package com.adobe.ayv.content;

import android.os.Handler;
import android.os.Looper;

import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the memory budget for rendered content and tells the collection view when its lifecycle
 * windows must be worked out again.
 * <p>
 * A lifecycle-window update is a memory pass: between startMemoryPass and endMemoryPass the
 * contents reserve their estimates (reserveMemory), nearest first, and whatever no longer fits
 * the budget stays FAR. The budget is half the heap the device allows; each out-of-memory error
 * shrinks it by a quarter. Both signals are dispatched on the UI thread.
 */
@Singleton
public class MemoryManager {
    private static final long BYTES_PER_MB = 1024L * 1024L;
    private static final float BUDGET_SHARE_OF_HEAP = 0.5f;
    private static final float BUDGET_SHRINK_ON_OOM = 0.75f;
    /**
     * Floor for shrinking: the budget never drops below an eighth of the heap, however many
     * out-of-memory reports arrive.
     */
    private static final float MINIMUM_BUDGET_SHARE_OF_HEAP = 0.125f;

    private final DeviceUtils _deviceUtils;
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;

    /**
     * -1 until first computed, at the first pass or the first out-of-memory report. It is never
     * set back to -1.
     */
    private long _budgetBytes = -1;
    private long _reservedBytes = 0;
    private boolean _memoryPassActive = false;
    /**
     * True from the moment a dispatch is posted until it runs. Invalidations in between return
     * early, so a burst of calls yields one signal.
     */
    private boolean _invalidatePosted = false;

    private final Runnable _dispatchInvalidate = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before dispatching, so an invalidation raised during the
            // dispatch posts a fresh run instead of being swallowed.
            synchronized (MemoryManager.this) {
                _invalidatePosted = false;
            }
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final Runnable _dispatchOutOfMemory = new Runnable() {
        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(final DeviceUtils deviceUtils, final SignalFactory signalFactory) {
        _deviceUtils = deviceUtils;
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
    }

    /**
     * The windows (or what fits in them) changed: the listeners re-run the lifecycle windows on
     * the UI thread. Requests made before that run are merged into one.
     */
    public void onLifecycleWindowsInvalidated() {
        // Check and set share the lock, so two threads calling at once post only one runnable. The
        // post itself happens outside the lock.
        synchronized (this) {
            if (_invalidatePosted) {
                return;
            }
            _invalidatePosted = true;
        }
        _uiHandler.post(_dispatchInvalidate);
    }

    public synchronized boolean isMemoryPassActive() {
        return _memoryPassActive;
    }

    /**
     * Starts a pass with nothing reserved.
     */
    public synchronized void startMemoryPass() {
        // Example: a 256 MB heap gives a budget of 128 MB (134217728 bytes). A budget already
        // lowered by out-of-memory reports is kept as it is.
        if (_budgetBytes < 0) {
            _budgetBytes = (long) (getHeapBytes() * BUDGET_SHARE_OF_HEAP);
        }
        // Nothing carries over between passes, so every content has to reserve again.
        _reservedBytes = 0;
        _memoryPassActive = true;
    }

    public synchronized void endMemoryPass() {
        _memoryPassActive = false;
        DpsLog.d(DpsLogCategory.MEMORY, "MemoryManager pass reserved %d of %d bytes", _reservedBytes, _budgetBytes);
    }

    /**
     * Reserves a content's estimate within the current pass.
     *
     * @return false, reserving nothing, when it does not fit the budget or no pass is active.
     */
    public synchronized boolean reserveMemory(final int bytes) {
        if (!_memoryPassActive) {
            DpsLog.w(DpsLogCategory.MEMORY, "MemoryManager.reserveMemory called outside a memory pass");
            return false;
        }
        // A request that does not fit is refused whole, and a later smaller one may still fit.
        // Example: budget 100 and 90 reserved: a request for 20 fails, then one for 5 brings the
        // total to 95.
        if (_reservedBytes + bytes > _budgetBytes) {
            return false;
        }
        _reservedBytes += bytes;
        return true;
    }

    public synchronized long getReservedBytes() {
        return _reservedBytes;
    }

    public synchronized long getBudgetBytes() {
        return _budgetBytes;
    }

    /**
     * A bitmap could not be allocated: the budget shrinks and the out-of-memory listeners re-run
     * the windows so that less is loaded.
     */
    public void onOutOfMemory(final Overlay overlay, final IContentLifecycle.LifecycleState state) {
        synchronized (this) {
            final long heap = getHeapBytes();
            // Before any pass has run, the shrink starts from the default half-heap budget.
            final long current = _budgetBytes < 0 ? (long) (heap * BUDGET_SHARE_OF_HEAP) : _budgetBytes;
            // Example with a 256 MB heap: 128 MB becomes 96, then 72, 54 and 40.5. The next step
            // would give about 30.4, so the budget stops at the 32 MB floor.
            _budgetBytes = Math.max((long) (current * BUDGET_SHRINK_ON_OOM), (long) (heap * MINIMUM_BUDGET_SHARE_OF_HEAP));
        }
        DpsLog.w(DpsLogCategory.MEMORY, "Out of memory decoding overlay %s in state %s; budget now %d bytes",
                overlay != null ? overlay.id : null, state, getBudgetBytes());
        // Listeners always run on the main thread, even when the allocation failed on another
        // thread. Unlike invalidations, these posts are not merged, so every report dispatches
        // once.
        _uiHandler.post(_dispatchOutOfMemory);
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    public Signal<Void> getOutOfMemorySignal() {
        return _outOfMemorySignal;
    }

    private long getHeapBytes() {
        // getMaxMemory is read as megabytes here, since it is multiplied by BYTES_PER_MB.
        return _deviceUtils.getMaxMemory() * BYTES_PER_MB;
    }
}
