/*
 * Counts bytes with two AtomicLongs, so download callbacks on several threads can add to them, and
 * readers can read them, without a lock. The two counts are read separately, so a reader may see
 * them as of slightly different moments.
 */
package com.adobe.ayv.operation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte progress of one or more file downloads. Both counts may grow while the downloads run:
 * the maximum when more files are added, the current count as bytes arrive.
 */
public class FileListDownloadProgress implements OperationProgress {
    private final AtomicLong _maxProgress;
    private final AtomicLong _currentProgress = new AtomicLong(0);

    public FileListDownloadProgress(final long maxProgress) {
        _maxProgress = new AtomicLong(maxProgress);
    }

    public void addMaxProgress(final long bytes) {
        _maxProgress.addAndGet(bytes);
    }

    public void addCurrentProgress(final long bytes) {
        _currentProgress.addAndGet(bytes);
    }

    /**
     * The downloaded fraction, from 0 to 1 (0 while the maximum is unknown).
     */
    @Override
    public double getProgressPercent() {
        final long max = _maxProgress.get();
        // Clamped to 0..1: 150 bytes of a 100-byte maximum reads 1.0, and a maximum of 0 reads 0
        // instead of dividing by zero.
        return max <= 0 ? 0 : Math.max(0, Math.min(1.0, (double) _currentProgress.get() / max));
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress.get();
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress.get();
    }
}
