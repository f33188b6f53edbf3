/*
 * Tracks file downloads and schedules them on a shared pool of 34 worker threads. createDownload
 * checks its arguments, then reuses or creates one runnable per destination path in
 * _currentRunnableMap and wraps it in a new DpsDownloadTask with the caller's callback, so several
 * tasks for the same file share one runnable. resumeTaskRunnable submits a runnable to the pool
 * and records its Future in _submittedRunnableMap. stopTaskRunnable cancels that Future, and
 * cancelTaskRunnable also forgets the path mapping. Every method that reads or changes either map
 * does so while synchronized on the manager.
 */
package com.adobe.ayv.downloadmanager;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.logging.LoggingService;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

@Singleton
public class DpsDownloadManager {
  @Inject
  LoggingService _loggingService;

  @Inject
  DpsDownloadRunnableFactory _downloadRunnableFactory;

  /**
   * The queue is unbounded, so work submitted while all 34 threads are busy waits here instead of
   * being rejected.
   */
  private final BlockingQueue<Runnable> _downloadWorkQueue;
  private final ThreadPoolExecutor _downloadThreadPool;
  /**
   * Keyed by the destination file's toString(); an entry stays until cancelTaskRunnable removes
   * it.
   */
  private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
  /**
   * Holds the Future of the latest submission for each runnable.
   */
  private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

  private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

  @Inject
  public DpsDownloadManager() {
    // Fills _loggingService and _downloadRunnableFactory from the application graph before the
    // pool is built, so both are set as soon as construction ends, whoever calls the constructor.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _downloadWorkQueue = new LinkedBlockingDeque<>();

    // Fixed-size pool of download threads.
    _downloadThreadPool =
        new ThreadPoolExecutor(34, 34, 0L,
            DpsDownloadManager.KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);

    _currentRunnableMap = new ConcurrentHashMap<>();
    _submittedRunnableMap = new ConcurrentHashMap<>();
  }

  public DpsDownloadTask createDownload(URL downloadFromUrl, File downloadToTempFile,
      File downloadToFile, String downloadToFileMD5, List<NameValuePair> authHeaders,
      IDpsDownloadTaskResponse taskResponse) {
    // Holds the message for the first null argument, checked in the order url, temp file,
    // destination, response. downloadToFileMD5 and authHeaders are not checked.
    String nullParameterValue = null;

    if (downloadFromUrl == null) {
      nullParameterValue = "url parameter passed to DpsDownloadManager.createDownload is null";
    } else if (downloadToTempFile == null) {
      nullParameterValue = "temp parameter passed to DpsDownloadManager.createDownload is null";
    } else if (downloadToFile == null) {
      nullParameterValue = "destination parameter passed to DpsDownloadManager.createDownload is null";
    } else if (taskResponse == null) {
      nullParameterValue = "response parameter passed to DpsDownloadManager.createDownload is null";
    }

    DpsDownloadTask task = null;

    // On a null argument the error is logged locally and sent as a DownloadError event, and the
    // method returns null instead of a task.
    if (nullParameterValue != null) {
      DpsLog.e(DpsLogCategory.DOWNLOAD, nullParameterValue);

      _loggingService.createLogBuilder()
          .setClientEvent(LoggingService.ClientEvent.DownloadError)
          .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
          .setMessage(nullParameterValue)
          .send();
    } else // All parameters are good to go.
    {
      DpsDownloadRunnable runnable = null;

      // Lookup and insert share a lock with cancelTaskRunnable, so two calls for one destination
      // cannot both create a runnable. For example, two calls with destination a.zip before any
      // cancel get two tasks that wrap the same runnable.
      synchronized (this) {
        String downloadToFileAbsPath = downloadToFile.toString();
        runnable = _currentRunnableMap.get(downloadToFileAbsPath);

        if (runnable == null) {
          // The following function call is made under 'synchronized'.
          runnable =
              _downloadRunnableFactory.createRunnable(this, downloadFromUrl, downloadToTempFile,
                  downloadToFile, downloadToFileMD5, authHeaders);

          DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)",
              runnable.hashCode());

          _currentRunnableMap.put(downloadToFileAbsPath, runnable);
        }
      }

      // Outside 'synchronized'.
      task = new DpsDownloadTask(runnable, taskResponse);

      DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
          task.hashCode(), runnable.hashCode());
    }

    return task;
  }

  /**
   * Each call submits the runnable again and stores the new Future, which replaces any earlier one
   * in _submittedRunnableMap.
   */
  void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
    synchronized (this) {
      Future<?> taskFuture = _downloadThreadPool.submit(taskRunnable);
      _submittedRunnableMap.put(taskRunnable, taskFuture);
    }
  }

  /**
   * A runnable with no recorded Future is ignored. Otherwise its entry is removed first. A Future
   * that is not yet done is cancelled with interruption, which interrupts a running worker and
   * keeps a queued one from starting.
   */
  void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
    synchronized (this) {
      // The task runnable may still be waiting in the thread pool's queue rather than running.
      Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);

      if (taskFuture != null) {
        _submittedRunnableMap.remove(taskRunnable);

        if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)",
              taskRunnable.hashCode());

          taskFuture.cancel(true);
          _downloadThreadPool.remove(taskRunnable);
        }
      }
    }
  }

  /**
   * Removing the path first means a later createDownload for the same destination builds a fresh
   * runnable. The nested stopTaskRunnable call re-enters the same monitor, which Java allows.
   */
  void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
    synchronized (this) {
      String downloadToFileAbsPath = taskRunnable.getDownloadToFile().toString();
      _currentRunnableMap.remove(downloadToFileAbsPath);

      this.stopTaskRunnable(taskRunnable);
    }
  }
}
