/*
 * Displays one operation's progress as a horizontal bar, updated on the UI thread. Progress and
 * completion signals set an atomic flag. Only the notification that flips it from false posts the
 * update runnable, so a burst of signals causes a single redraw. setOperation moves both signal
 * handlers to the new operation under the object lock and always forces one refresh, which hides
 * the bar when the operation is null or already done.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {
    @Inject ThreadUtils _threadUtils;

    private Operation<OperationProgress> _operation;

    /**
     * True while an update is posted but has not yet run.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the operation is read, so a signal arriving during this run posts a
            // fresh update.
            if (_needsProgressUpdate.getAndSet(false)) {
                // Read once into a local so the null check and the following calls use the same
                // operation.
                Operation<OperationProgress> operation = _operation;
                if (operation != null && !operation.isDone()) {
                    OperationProgress progress = operation.getProgress();
                    // The progress value is scaled as a fraction: 0.456 gives Math.round(45.6) =
                    // 46. A null progress counts as 0.
                    int percent = progress == null ? 0 : (int)Math.round(progress.getProgressPercent() * 100);
                    // At 0 percent the bar switches to its indeterminate animation.
                    setIndeterminate(percent == 0);
                    // At 100 or more the bar is hidden even though the operation is not done yet.
                    setVisibility(percent >= 100 ? View.INVISIBLE : View.VISIBLE);
                    setProgress(percent);
                } else {
                    // The bar is hidden when there is no operation or it has finished.
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only the caller that flips the flag from false posts, so concurrent signals post
            // once.
            if (!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only state changes into a done state trigger an update; the runnable then hides the
            // bar.
            if (operation.isDone()) {
                if (!_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        }
    };

    public OperationProgressBar(final Context context, final AttributeSet attrs) {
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
        }
        // Runs even for null, so clearing the operation also hides the bar.
        _progressChangeHandler.onDispatch(_operation);
    }
}
