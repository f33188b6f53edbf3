package com.adobe.ayv.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor that hands tasks to a bound AndroidService and queues them until the service is
 * available.
 */
public final class AndroidServiceExecutor implements Executor {

    public static final class AndroidService extends Service {

        private final Binder _binder;

        private final SignalFactory.SignalImpl<Runnable> _executedSignal;

        /**
         * With zero core threads and a SynchronousQueue, each task runs at once on an idle or new
         * thread. Idle threads exit after 60 seconds.
         */
        private final Executor _executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {

                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    _executedSignal.dispatch(r);
                }
            };


        /**
         * The platform creates the service through this constructor.
         */
        public AndroidService() {
            this(MainApplication.getApplication().getApplicationGraph().get(SignalFactory.class));
        }


        public AndroidService(SignalFactory signalFactory) {
            _binder = new Binder();
            _executedSignal = signalFactory.createSignal();
        }


        /* (non-Javadoc)
         * @see android.app.Service#onBind(android.content.Intent)
         */
        @Override
        public IBinder onBind(Intent intent) {
            // Every bind gets the same binder instance.
            return _binder;
        }


        /**
         * Executes the given command at some time in the future.
         * 
         * @param command
         *            the runnable task
         * @throws RejectedExecutionException
         *             if this task cannot be accepted for execution
         * @throws NullPointerException
         *             if command is null
         */
        public void execute(Runnable command) {
            _executor.execute(command);
        }


        public class Binder extends android.os.Binder {

            AndroidService getService() {
                return AndroidService.this;
            }
        }

    }

    private Set<Runnable> _runningTasks;

    private BlockingQueue<Runnable> _queue;

    private AndroidService _service;

    private boolean _connecting;

    private ServiceConnection _serviceConnection;

    private Context _context;

    /**
     * Drops a task from the running set once the service has executed it.
     */
    private final Signal.Handler<Runnable> _executedHandler = new Signal.Handler<Runnable>() {
        @Override
        public void onDispatch(Runnable command) {
            synchronized (AndroidServiceExecutor.this) {
                _runningTasks.remove(command);
            }
        }
    };


    public AndroidServiceExecutor(Context context) {
        _context = context;
        _queue = new LinkedBlockingQueue<Runnable>();
        _runningTasks = new HashSet<Runnable>();
        _serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (AndroidServiceExecutor.this) {
                    _service = ((AndroidService.Binder) binder).getService();
                    _service._executedSignal.add(_executedHandler);
                    _connecting = false;
                    // The tasks queued while connecting go to the service in their order.
                    for (Runnable command = _queue.poll(); command != null; command = _queue.poll()) {
                        execute(command);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (AndroidServiceExecutor.this) {
                    _service = null;
                }
            }
        };
    }


    /**
     * Executes the given command at some time in the future. The command may execute in a new thread, in a pooled thread, or in the calling thread, at
     * the discretion of the <tt>Executor</tt> implementation.
     * 
     * @param command
     *            the runnable task
     * @throws RejectedExecutionException
     *             if this task cannot be accepted for execution.
     * @throws NullPointerException
     *             if command is null
     */
    @Override
    public synchronized void execute(Runnable command) {
        // Once the service is set, tasks go straight to it. Before that they wait in _queue.
        if (_service != null) {
            _runningTasks.add(command);
            _service.execute(command);
        }
        else {
            _queue.add(command);

            // Only the first queued task starts a bind. Later tasks just queue while the
            // connection is pending.
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }


    private synchronized void connectToAndroidService() {
        if (_service == null) {
            final boolean bound = _context.bindService(new Intent(_context, AndroidService.class), _serviceConnection, Context.BIND_AUTO_CREATE);

            // The command is already queued when this throws, and _connecting stays false, so the
            // next execute tries to bind again.
            if (!bound) {
                throw new IllegalStateException("Unable to bind to background service!");
            }

            _connecting = true;
        }
    }

}
