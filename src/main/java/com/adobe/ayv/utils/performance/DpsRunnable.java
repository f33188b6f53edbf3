/*
 * Wraps a Runnable so each run is timed, and logged under the performance category when it takes
 * 17 ms or more on the main thread.
 */
package com.adobe.ayv.utils.performance;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DpsRunnable implements Runnable {

    private final Runnable  _runnable;
    private final DpsTimeTracker _timeTracker;
    private final int EXECUTION_THRESHOLD = 17; // in milliseconds

    @Inject ThreadUtils _threadUtils;

    public DpsRunnable(Runnable runnable) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _runnable              = runnable;
        _timeTracker            = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
    }

    @Override
    public void run() {
        _timeTracker.start();
        // If the wrapped runnable throws, end is skipped and that run is never logged.
        _runnable.run();
        _timeTracker.end();
    }
}
