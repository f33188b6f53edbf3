/*
 * Runs a batch of file downloads as one operation and blocks its worker thread until they end.
 * Tasks made by prepareAndStartDownload are kept by destination file in _pendingDownloads or
 * _preparedDownloads; the download manager's callbacks arrive on another thread, add bytes through
 * reportBytes and, in onTaskDone, drop ended tasks and record the first error before waking
 * doWork, which waits on this object's monitor. Both maps are guarded by this, _taskBytes by its
 * own lock. A subclass must create its tasks inside startDownloads so that doWork counts them and
 * waits for them.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.ayv.downloadmanager.IDpsDownloadTaskResponse;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

/**
 * Downloads a list of files through the DpsDownloadManager. Each file goes to tempRoot first and is
 * moved to destRoot once complete (and its MD5, when given, matches).
 *
 * doWork calls startDownloads, which starts the files with prepareAndStartDownload, then waits for
 * every pending download to end. If one fails it calls onOperationFailure and fails with the first
 * download error; if all succeed, onOperationSuccess is called once the subclass's doWork has
 * returned without ending the operation (so a parse it waits for comes first). Either way the
 * PurgeManager is told the purgeable's new size. prepareDownloads is for subclasses that collect
 * files ahead of doWork (into _preparedDownloads, with start set to false); the base class does
 * not call it.
 *
 * Pause, resume and cancel are passed on to the pending downloads.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress> implements IDpsDownloadTaskResponse {

    /**
     * Told about the bytes of an operation's downloads, so that a parent (an OperationBucket) can
     * add up the progress of several operations.
     */
    public static interface DownloadTaskProgressListener {
        /**
         * The operation has started downloads expected to bring this many more bytes.
         */
        void onDownloadSizeAdded(FileListDownloadOperation operation, long bytes);

        /**
         * This many more bytes have arrived since the last call.
         */
        void onBytesDownloaded(FileListDownloadOperation operation, long bytes);
    }

    /**
     * Injected after construction; doWork and disk-full failures use it, so the operation must be
     * injected before it runs.
     */
    @Inject
    PurgeManager _purgeManager;

    protected final SettingsService _settingsService;
    /**
     * May be null; only the subclasses that pass one use it.
     */
    protected final BackgroundExecutor _executor;
    /**
     * The source (path relative to the roots) of every task created.
     */
    protected final Map<DpsDownloadTask, String> _taskToSourceMap = new ConcurrentHashMap<DpsDownloadTask, String>();
    /**
     * Created but not started, keyed by destination file. Guarded by this.
     */
    protected final Map<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
    /**
     * Started and not yet ended, keyed by destination file. Guarded by this.
     */
    protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();

    /**
     * Used only by the three-argument prepareAndStartDownload; the seven-argument form takes its
     * own roots.
     */
    private final File _tempRoot;
    private final File _destRoot;
    private final DownloadTaskProgressListener _progressListener;
    private final DpsDownloadManager _downloadManager;
    /**
     * Bytes last reported for each task, so that only the growth is added to the progress.
     */
    private final Map<DpsDownloadTask, Long> _taskBytes = new HashMap<DpsDownloadTask, Long>();
    /**
     * Only the first download failure; set and read under this lock, and it ends doWork's wait.
     */
    private Throwable _downloadError = null;

    /**
     * @param tempRoot         folder the files are written to while downloading
     * @param destRoot         folder the finished files are moved to
     * @param progressListener told about the bytes downloaded; may be null
     * @param threadUtils      not needed by this class
     * @param executor         kept in _executor for subclasses; may be null
     */
    protected FileListDownloadOperation(final boolean isStateChanging, final File tempRoot, final File destRoot,
            final DownloadTaskProgressListener progressListener, final DpsDownloadManager downloadManager,
            final ThreadUtils threadUtils, final BackgroundExecutor executor, final SettingsService settingsService) {
        super(isStateChanging);
        // Without these flags Operation.cancel and pause would return false and the overrides
        // below would never reach the tasks.
        _isCancelable = true;
        _isPausable = true;
        _tempRoot = tempRoot;
        _destRoot = destRoot;
        _progressListener = progressListener;
        _downloadManager = downloadManager;
        _executor = executor;
        _settingsService = settingsService;
    }

    /**
     * The model object whose folders the files are downloaded to.
     */
    protected abstract Purgeable getPurgeable();

    /**
     * The progress to report for the downloads just started (its maximum is taken as their size),
     * or null to report none.
     */
    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads);

    /**
     * Whether a file, given by its source, is to be downloaded at all.
     */
    protected abstract boolean shouldDownload(String source);

    /**
     * Tasks it creates with start false stay in _preparedDownloads: cancel cancels them, but
     * doWork never waits for them.
     */
    protected abstract void prepareDownloads() throws Exception;

    /**
     * Starts the downloads, normally through prepareAndStartDownload(..., true).
     */
    protected abstract void startDownloads() throws Exception;

    /**
     * Called from onWorkDone after doWork returned normally and the state has not ended; throwing
     * makes the operation FAILED.
     */
    protected abstract void onOperationSuccess() throws Throwable;

    /**
     * Called from doWork just before the first download error is rethrown; not called after a
     * cancel.
     */
    protected abstract void onOperationFailure();

    /**
     * Called on the download thread, under this operation's lock, as each of this operation's
     * downloads succeeds and before doWork sees it as ended.
     */
    protected void onDownloadTaskSuccess(final DpsDownloadTask task) {
    }

    @Override
    public void doWork() throws Throwable {
        // A subclass may have finished the operation already, for example when nothing was left to
        // download.
        if (isDone()) {
            return;
        }

        // Must fill _pendingDownloads before returning: once the wait loop below finds the map
        // empty, tasks added later are not waited for.
        startDownloads();

        final OperationProgress progress;
        // Read under the lock because callbacks may remove tasks meanwhile; a download that
        // already ended is not in the map passed on.
        synchronized (this) {
            progress = getOperationProgress(_pendingDownloads);
        }
        updateProgress(progress);
        if (progress != null && _progressListener != null) {
            // The listener learns the expected byte total once, from the progress's maximum; a
            // null progress reports nothing.
            _progressListener.onDownloadSizeAdded(this, progress.getMaxProgress());
        }

        final Throwable error;
        final List<DpsDownloadTask> leftOver;
        synchronized (this) {
            // Woken by notifyAll in onTaskDone and cancel. Stops when every task has ended, on the
            // first error, or on cancel; with two pending tasks where the first fails, it stops at
            // once and the second is cancelled below.
            while (!_pendingDownloads.isEmpty() && _downloadError == null && getState() != OperationState.CANCELLED) {
                wait();
            }
            error = _downloadError;
            // Clearing under the lock makes a later onTaskDone for these tasks find them not
            // pending, so they neither set _downloadError nor add bytes.
            leftOver = new ArrayList<DpsDownloadTask>(_pendingDownloads.values());
            _pendingDownloads.clear();
        }
        // Left over after a failure or a cancel.
        for (final DpsDownloadTask task : leftOver) {
            task.cancel();
        }

        // Runs after a success, a failure or a cancel, before the returns below, so the purge
        // manager sees the size left on disk.
        final Purgeable purgeable = getPurgeable();
        if (purgeable != null) {
            _purgeManager.updatePurgeableSize(purgeable);
        }

        // A cancel ends quietly: no failure callback, and Operation.execute leaves the state
        // CANCELLED.
        if (getState() == OperationState.CANCELLED) {
            return;
        }
        if (error != null) {
            onOperationFailure();
            // Rethrown so Operation.execute records FAILED with this throwable.
            throw error;
        }
    }

    @Override
    protected void onWorkDone() throws Throwable {
        // isDone is already true when a subclass ended the operation itself during doWork, for
        // example with setState(COMPLETED) when nothing was left, or after a cancel; the success
        // callback is then skipped.
        if (!isDone()) {
            onOperationSuccess();
        }
    }

    /**
     * Resolves source against baseUrl and downloads it into this operation's roots, unless
     * shouldDownload refuses it.
     */
    protected DpsDownloadTask prepareAndStartDownload(final String baseUrl, final String source, final String md5, final boolean start) throws IOException {
        // Callers get null both here and when the file already exists, and must not treat it as an
        // error.
        if (!shouldDownload(source)) {
            return null;
        }
        // A relative source is resolved against baseUrl's directory and an absolute one replaces
        // it; a malformed URL throws MalformedURLException, an IOException.
        final String url = new URL(new URL(baseUrl), source).toString();
        return prepareAndStartDownload(url, _tempRoot, _destRoot, source, md5, null, start);
    }

    /**
     * Creates the download of url to source under destRoot (through source under tempRoot) and,
     * with start, starts it; without, keeps it in _preparedDownloads.
     *
     * @return the task, or null when the file is already there
     */
    protected DpsDownloadTask prepareAndStartDownload(final String url, final File tempRoot, final File destRoot, final String source,
            final String md5, final List<NameValuePair> headers, final boolean start) throws IOException {
        // A file already at its destination is not downloaded again, and its bytes are not counted
        // in the progress.
        final File destFile = new File(destRoot, source);
        if (destFile.exists()) {
            return null;
        }

        final DpsDownloadTask task;
        synchronized (this) {
            // One task per destination file: a second request returns the pending or prepared task
            // as is, so a prepared task stays unstarted here even when start is true.
            final DpsDownloadTask existing = _pendingDownloads.containsKey(destFile) ? _pendingDownloads.get(destFile) : _preparedDownloads.get(destFile);
            if (existing != null) {
                return existing;
            }
            // Created inside the lock so two threads asking for the same file cannot both create a
            // task.
            task = _downloadManager.createDownload(new URL(url), new File(tempRoot, source), destFile, md5, headers, this);
            if (task == null) {
                throw new IOException("Could not create the download of " + url);
            }
            _taskToSourceMap.put(task, source);
            // Registered before start() so that a callback for a task that ends at once finds it
            // pending and wakes doWork.
            if (start) {
                _pendingDownloads.put(destFile, task);
            } else {
                _preparedDownloads.put(destFile, task);
            }
        }
        if (start) {
            task.start();
        }
        return task;
    }

    @Override
    public boolean cancel() {
        // false when the operation is not cancelable or has already ended; the tasks are then left
        // alone.
        if (!super.cancel()) {
            return false;
        }
        final List<DpsDownloadTask> tasks = new ArrayList<DpsDownloadTask>();
        // Clearing both maps and notifying ends doWork's wait, and onTaskDone later finds these
        // tasks in neither map, so they are only released.
        synchronized (this) {
            tasks.addAll(_pendingDownloads.values());
            tasks.addAll(_preparedDownloads.values());
            _pendingDownloads.clear();
            _preparedDownloads.clear();
            notifyAll();
        }
        for (final DpsDownloadTask task : tasks) {
            task.cancel();
        }
        return true;
    }

    @Override
    public boolean pause() {
        // Only pending tasks are paused; prepared ones were never started.
        if (!super.pause()) {
            return false;
        }
        for (final DpsDownloadTask task : getPendingTasks()) {
            task.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        // super.resume also returns true when it starts an operation that was never started.
        if (!super.resume()) {
            return false;
        }
        for (final DpsDownloadTask task : getPendingTasks()) {
            task.resume();
        }
        return true;
    }

    @Override
    public void onTaskStarted(final DpsDownloadTask task) {
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Download started: %s", task.getDownloadToFile());
    }

    @Override
    public void onTaskProgress(final DpsDownloadTask task, final long downloadedBytes, final long totalBytes) {
        // downloadedBytes is the task's running total; reportBytes turns it into the growth since
        // the last call. totalBytes is not used.
        reportBytes(task, downloadedBytes);
    }

    @Override
    public void onTaskDone(final DpsDownloadTask task, final DpsDownloadTaskStatus status, final Throwable error) {
        // A paused download stays pending until it is resumed.
        if (status == DpsDownloadTaskStatus.PAUSED) {
            return;
        }

        final File file = task.getDownloadToFile();
        final boolean pending;
        synchronized (this) {
            // Compared by identity so that another task for the same file is not taken for this
            // one.
            pending = _pendingDownloads.get(file) == task;
            if (pending) {
                // Before doWork can see the task as ended, so that a parse it starts is waited for.
                if (status == DpsDownloadTaskStatus.SUCCEEDED) {
                    // Runs under this lock, while doWork is still blocked in its wait loop.
                    onDownloadTaskSuccess(task);
                }
                _pendingDownloads.remove(file);
                // Only the first failure is kept; an end other than SUCCEEDED that carries no
                // throwable gets an IOException naming the file and status.
                if (status != DpsDownloadTaskStatus.SUCCEEDED && _downloadError == null) {
                    _downloadError = error != null ? error : new IOException("Download of " + file + " ended " + status);
                }
                notifyAll();
            } else if (_preparedDownloads.get(file) == task) {
                // Not started here: another operation's download of the same file has ended, so
                // this task can no longer run.
                _preparedDownloads.remove(file);
            }
        }
        // Every end but a pause releases the task, whether it was pending, prepared or neither.
        task.release();

        if (status == DpsDownloadTaskStatus.SUCCEEDED) {
            if (pending) {
                // Tops the count up to the file's real size: with 900 bytes last reported and a
                // 1000-byte file, 100 more are added. getDownloadToFile has to be the destination
                // file that keyed the maps for these lookups to match.
                reportBytes(task, file.length());
            }
        } else if (error != null && String.valueOf(error.getMessage()).contains("ENOSPC")) {
            // String.valueOf turns a null message into the text "null", so the check cannot throw;
            // an out-of-space failure of any task, pending or not, reaches the purge manager.
            _purgeManager.onDiskFullFailure();
        }
    }

    private synchronized List<DpsDownloadTask> getPendingTasks() {
        return new ArrayList<DpsDownloadTask>(_pendingDownloads.values());
    }

    /**
     * Adds the growth of a task's byte count to this operation's progress and to the listener.
     */
    private void reportBytes(final DpsDownloadTask task, final long bytes) {
        final long added;
        synchronized (_taskBytes) {
            // put returns the previous total: reports of 300 then 800 add 300 and then 500; a
            // total lower than before gives a negative growth, which is subtracted.
            final Long before = _taskBytes.put(task, bytes);
            added = bytes - (before == null ? 0 : before);
        }
        // Skips the progress signal and the listener call when nothing changed.
        if (added == 0) {
            return;
        }
        final OperationProgress progress = getProgress();
        // Only a FileListDownloadProgress can accumulate bytes; with any other progress the growth
        // reaches only the listener.
        if (progress instanceof FileListDownloadProgress) {
            ((FileListDownloadProgress) progress).addCurrentProgress(added);
            updateProgress(progress);
        }
        if (_progressListener != null) {
            _progressListener.onBytesDownloaded(this, added);
        }
    }
}
