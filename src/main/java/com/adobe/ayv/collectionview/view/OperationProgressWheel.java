/*
 * Shows one operation's progress on a ProgressWheel, updated on the UI thread. It uses the same
 * coalescing as the progress bar: signals set an atomic flag, and only the first one after an
 * update posts the runnable. The wheel is never hidden here. Completion of a determinate wheel
 * sets the fraction to 1. An inactive operation or missing progress leaves the wheel as it is.
 * setOperation swaps the signal handlers under the object lock and refreshes only when the new
 * operation is non-null.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel {
    @Inject ThreadUtils _threadUtils;

    private Operation<OperationProgress> _operation;

    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the operation is read, so changes that arrive during this run post
            // another update.
            if (_needsProgressUpdate.getAndSet(false)) {
                Operation<OperationProgress> operation = _operation;
                if (operation != null) {
                    float progressFraction;
                    // A completed operation shows a full wheel only in determinate mode; otherwise
                    // the indeterminate display is left alone.
                    if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
                        progressFraction = 1.0f;
                    } else if (operation.isActive()) {
                        OperationProgress progress = operation.getProgress();
                        // -1 marks "no value"; the fraction is passed as is, without scaling to
                        // percent.
                        progressFraction = progress == null ? -1.0f : (float)progress.getProgressPercent();
                    } else {
                        progressFraction = -1.0f;
                    }
                    // Negative fractions are skipped, so an inactive operation or one without
                    // progress leaves the last drawn value.
                    if (progressFraction >= 0.0f) {
                        setProgress(progressFraction);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if (!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only transitions into a done state trigger an update, for example so COMPLETED can
            // fill the wheel.
            if (operation.isDone()) {
                if (!_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        }
    };

    public OperationProgressWheel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public synchronized void setOperation(final Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }
        _operation = operation;
        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
            // No refresh is posted for null, so clearing the operation leaves the wheel showing
            // its last value.
            _progressChangeHandler.onDispatch(_operation);
        }
    }
}
