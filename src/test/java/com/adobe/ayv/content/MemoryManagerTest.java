/*
 * Walks the graph's MemoryManager through two memory passes, a run of out-of-memory reports and
 * some invalidation requests, in that order, because the shrunk budget carries over. Budgets are
 * checked against the device heap that DeviceUtils reports. Signal counts are read only after the
 * main looper is idled.
 */
package com.adobe.ayv.content;

import android.os.Looper;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A memory pass as CollectionViewController runs it: window locations reserve their estimates
 * nearest first until one does not fit (that one and the rest go FAR); a refused reservation
 * takes nothing, and each pass starts empty. Out-of-memory shrinks the budget by a quarter down to
 * an eighth of the heap; invalidation requests made before the UI thread runs are merged.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {
    /**
     * Counts dispatches of a Void signal. The test uses it for both the out-of-memory and the
     * invalidation signals.
     */
    static class Counter implements Signal.Handler<Void> {
        int count;

        @Override
        public void onDispatch(Void data) {
            count++;
        }
    }

    @Test
    public void passKeepsWhatFitsAndOutOfMemoryShrinksBudget() {
        MemoryManager manager = MainApplication.getApplication().getApplicationGraph().get(MemoryManager.class);
        // getMaxMemory is taken as megabytes and scaled to bytes so it can be compared with the
        // budget.
        long heap = MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getMaxMemory() * 1024L * 1024L;

        assertFalse("no reservation outside a pass", manager.reserveMemory(1));
        manager.startMemoryPass();
        long budget = manager.getBudgetBytes();
        // A budget that has not been shrunk is half the heap.
        assertEquals(heap / 2, budget);
        int half = (int) (budget / 2);
        assertTrue(manager.reserveMemory(half));
        assertTrue(manager.reserveMemory((int) (budget - half)));
        // The two reservations fill the budget exactly, so even one more byte is refused.
        assertFalse("the next location is over budget", manager.reserveMemory(1));
        assertEquals(budget, manager.getReservedBytes());
        manager.endMemoryPass();
        assertFalse(manager.isMemoryPassActive());

        manager.startMemoryPass();
        assertEquals(0, manager.getReservedBytes());
        // The new pass starts at zero reserved, and the one-byte-over request leaves it there, so
        // a full-budget request right after still succeeds.
        assertFalse(manager.reserveMemory((int) (budget + 1)));
        assertEquals(0, manager.getReservedBytes());
        assertTrue(manager.reserveMemory((int) budget));
        manager.endMemoryPass();

        Counter outOfMemory = new Counter();
        Counter invalidated = new Counter();
        manager.getOutOfMemorySignal().add(outOfMemory);
        manager.getInvalidateReservedMemorySignal().add(invalidated);

        manager.onOutOfMemory(null, null);
        assertEquals((long) (budget * 0.75f), manager.getBudgetBytes());
        manager.startMemoryPass();
        assertEquals("the shrunk budget holds in later passes", (long) (budget * 0.75f), manager.getBudgetBytes());
        manager.endMemoryPass();
        for (int i = 0; i < 10; i++) {
            manager.onOutOfMemory(null, null);
        }
        // Eleven shrinks would take 0.5 x 0.75^11 of the heap, far under an eighth. From the fifth
        // shrink on (0.5 x 0.75^5 is about 0.119), the budget stays clamped at heap x 0.125.
        assertEquals((long) (heap * 0.125f), manager.getBudgetBytes());

        manager.onLifecycleWindowsInvalidated();
        manager.onLifecycleWindowsInvalidated();
        // Both calls ran on the test thread without idling, so nothing has been dispatched yet.
        assertEquals("signals wait for the UI thread", 0, invalidated.count);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, all eleven out-of-memory reports have been signalled, while the two
        // invalidation requests produced a single dispatch.
        assertEquals(11, outOfMemory.count);
        assertEquals(1, invalidated.count);
        manager.onLifecycleWindowsInvalidated();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, invalidated.count);
    }
}
