/*
 * Creates the service with Robolectric and sets its binder as the result of binding to its
 * component. It then queues two tasks on a new executor before the main looper has run, idles the
 * looper so the bind completes, and waits until both tasks have run.
 */
package com.adobe.ayv.service;

import android.content.ComponentName;
import android.os.Looper;

import com.adobe.ayv.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tasks given to a new executor wait until the service that the platform creates is bound, then
 * run on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceExecutorTest {

    @Test
    public void tasksQueuedBeforeTheBindRunOnTheService() throws Exception {
        MainApplication application = MainApplication.getApplication();
        AndroidServiceExecutor.AndroidService service = Robolectric.setupService(AndroidServiceExecutor.AndroidService.class);
        // Any bind to this component now gets the binder of the service created above.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AndroidServiceExecutor.AndroidService.class), service.onBind(null));

        AndroidServiceExecutor executor = new AndroidServiceExecutor(application);
        // The same runnable is queued twice, and the latch reaches zero only if both queued runs
        // happen.
        final CountDownLatch done = new CountDownLatch(2);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        };
        executor.execute(task);
        executor.execute(task);

        // Idling the main looper delivers the service connection, after which the queued tasks can
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
