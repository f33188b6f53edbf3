/*
 * Groups operations that run at the same time and end as one, succeeding only if every child
 * operation completes. doWork fixes the shared progress object first, then submits each needed
 * item and records its child under the bucket's lock, then waits for every child in submission
 * order. The child listener feeds download sizes and bytes into that shared progress from
 * whichever thread the children report on. Pause, resume and cancel work on a locked snapshot of
 * the children, while doWork's state check under the same lock reaches children added later.
 */
package com.adobe.ayv.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its items side by side, where an OperationList runs them one after the other. Each needed
 * item starts its own child operation; the bucket then waits for all of them and calls
 * onOperationSuccess, or onOperationFailure when any child failed. The children's download bytes,
 * reported through the listener handed to each item, add up to the bucket's progress. A child
 * that ends without completing (failed or cancelled) fails the bucket. Pause,
 * resume and cancel go to the bucket and then to every child.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

    /**
     * One part of the bucket. Whether it is needed is decided when the bucket runs.
     */
    public abstract class OperationBucketItem {
        public abstract boolean needsToPerformOperation();

        /**
         * Creates and starts the child operation.
         *
         * @param listener to hand to the child's downloads so the bucket sees their bytes
         */
        public abstract Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
    }

    /**
     * Guarded by the bucket's monitor; read only through the snapshot from getOperations, so
     * callers never iterate the list while doWork adds to it.
     */
    private final List<Operation<?>> _operations = new ArrayList<Operation<?>>();
    /**
     * Volatile because the listener reads it from the children's threads; it stays null until
     * doWork runs, and bytes reported before then are dropped.
     */
    private volatile FileListDownloadProgress _downloadProgress = null;

    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {
        @Override
        public void onDownloadSizeAdded(final FileListDownloadOperation operation, final long bytes) {
            // Read once into a local so the null check and the updates act on the same object.
            final FileListDownloadProgress progress = _downloadProgress;
            if (progress != null) {
                // Sizes add to the maximum and bytes to the current value: two children reporting
                // 100 and 300 bytes give a maximum of 400.
                progress.addMaxProgress(bytes);
                updateProgress(progress);
            }
        }

        @Override
        public void onBytesDownloaded(final FileListDownloadOperation operation, final long bytes) {
            final FileListDownloadProgress progress = _downloadProgress;
            if (progress != null) {
                progress.addCurrentProgress(bytes);
                updateProgress(progress);
            }
        }
    };

    protected OperationBucket() {
        super(false);
        _isCancelable = true;
        _isPausable = true;
    }

    /**
     * Called when the bucket runs, so the items may read state set by earlier operations.
     */
    protected abstract OperationBucketItem[] getItems();

    /**
     * The progress to start from, or null to start from nothing.
     */
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    protected abstract void onOperationSuccess();

    protected abstract void onOperationFailure();

    @Override
    protected void doWork() throws Throwable {
        final FileListDownloadProgress initialProgress = getInitialDownloadProgress();
        // Set before any child is submitted, so no child's early reports reach a null progress and
        // get lost.
        _downloadProgress = initialProgress != null ? initialProgress : new FileListDownloadProgress(0);
        updateProgress(_downloadProgress);

        for (final OperationBucketItem item : getItems()) {
            checkForInterruption();
            if (item.needsToPerformOperation()) {
                // A null result means the item started nothing; it is not tracked and cannot fail
                // the bucket.
                final Operation<?> operation = item.submitOperation(_progressListener);
                if (operation != null) {
                    synchronized (this) {
                        _operations.add(operation);
                        // A pause or cancel that came while the child was being created reaches it
                        // here.
                        if (getState() == OperationState.CANCELLED) {
                            operation.cancel();
                        } else if (getState() == OperationState.PAUSED) {
                            operation.pause();
                        }
                    }
                }
            }
        }

        // Only the first child in submission order that did not complete is recorded, but the loop
        // still waits for every child, so none is left running when the bucket ends. With no items
        // at all, failed stays null and onOperationSuccess is called.
        Operation<?> failed = null;
        for (final Operation<?> operation : getOperations()) {
            operation.waitForCompletion();
            if (failed == null && operation.getState() != OperationState.COMPLETED) {
                failed = operation;
            }
        }
        checkForInterruption();

        if (failed != null) {
            // onOperationFailure runs before the child's throwable is rethrown, so subclasses see
            // the failure either way; without a throwable the bucket is marked FAILED directly.
            onOperationFailure();
            if (failed.getThrowable() != null) {
                throw failed.getThrowable();
            }
            setState(OperationState.FAILED);
            return;
        }
        onOperationSuccess();
    }

    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        // Works on a snapshot taken after the bucket's own state changed; a child added after the
        // snapshot is cancelled by the state check in doWork.
        for (final Operation<?> operation : getOperations()) {
            operation.cancel();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        for (final Operation<?> operation : getOperations()) {
            operation.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        for (final Operation<?> operation : getOperations()) {
            operation.resume();
        }
        return true;
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while doWork keeps adding
     * children.
     */
    private synchronized List<Operation<?>> getOperations() {
        return new ArrayList<Operation<?>>(_operations);
    }
}
