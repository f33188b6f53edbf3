/*
 * Measures uptime between start and end and writes a verbose performance log line when the
 * duration reaches the threshold; while the performance category is disabled both calls do
 * nothing. With uiThreadOnly set, timings that end off the main thread are dropped.
 */
package com.adobe.ayv.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

public class DpsTimeTracker {

    private long        _startTime   = 0;
    private final 	    String	_description;
    private final 	    boolean _uiThreadOnly;
    private final int _durThreshold;

    public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold) {
        _description    = description;
        _uiThreadOnly   = uiThreadOnly;
        _durThreshold   = durThreshold;
    }

    public void start() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {
			_startTime = SystemClock.uptimeMillis();
		}
	}
	
    public void end() {
        if (DpsLogCategory.PERFORMANCE.isEnabled()) {

            boolean logIt = true;

            if (_uiThreadOnly) {
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    logIt = false;
                }
            }

            if (logIt) {
                long endTime = SystemClock.uptimeMillis();
                long dur = endTime - _startTime;

                // Example: start at 1000 ms and end at 1020 ms with threshold 17 gives 20, which
                // is logged; ending at 1010 gives 10 and nothing is logged.
                if (dur >= _durThreshold) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
		}
	}
}
