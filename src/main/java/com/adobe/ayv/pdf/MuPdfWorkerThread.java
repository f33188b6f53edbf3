/*
 * Looper-backed thread that runs posted Runnables one at a time, in posting order. run installs a
 * Handler, sets the ready flag and notifies the signal object given at construction, then loops.
 * post wraps the Runnable in a message with code 0, the only code handleMessage executes. A post
 * made before the handler exists is logged and dropped.
 */
package com.adobe.ayv.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {

    private Handler _handler = null;
    private boolean _ready = false;
    private Object  _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    public synchronized void post(Runnable runnable) {
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {

            Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread");
        // Looper.prepare must come before the Handler is created so that the handler binds to this
        // thread's message queue.
        Looper.prepare();

        _handler = new Handler() {
            public void handleMessage(final Message msg) {
                int opCode = msg.what;
                switch (opCode) {
                    case 0:
                        Runnable r = (Runnable)msg.obj;
                        r.run();
                        break;

                    default:
                        break;
                } // End switch
            }
        };

        _ready = true;
        synchronized (_readySignal) {
            // The monitor must be held to call notify; this wakes the thread waiting on the same
            // object in the MuPdfLibrary constructor.
            _readySignal.notify();
        }
        Looper.loop();
    }
}
