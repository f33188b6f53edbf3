/*
 * Gives one caller a handle on a download runnable that other tasks may share. Each control method
 * updates _status under _statusLock and then forwards the call to the runnable, passing this task.
 * The runnable reports back through the package-private callbacks, which pass the events on to the
 * caller's IDpsDownloadTaskResponse. The constructor attaches the task to the runnable, and
 * release detaches it.
 */
package com.adobe.ayv.downloadmanager;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask {
  private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
  private final Object _statusLock = new Object();
  private final DpsDownloadRunnable _taskRunnable;
  private final IDpsDownloadTaskResponse _response;

  public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response) {
    _taskRunnable = taskRunnable;
    _taskRunnable.attachTask(this);

    _response = response;
  }

  public File getDownloadToFile() {
    return _taskRunnable.getDownloadToFile();
  }

  public DpsDownloadTaskStatus getStatus() {
    return _status;
  }

  public void start() {
    synchronized (_statusLock) {
      _status = DpsDownloadTaskStatus.DOWNLOADING;
      _taskRunnable.start(this);
    }
  }

  /**
   * A cancelled task stays cancelled: pause and resume only log an error for it. From any other
   * state they switch the status and forward the call.
   */
  public void pause() {
    synchronized (_statusLock) {
      if (DpsDownloadTaskStatus.CANCELLED == _status) {
        DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)",
            _status.toString());
      } else {
        _status = DpsDownloadTaskStatus.PAUSED;
        _taskRunnable.pause(this);
      }
    }
  }

  public void resume() {
    synchronized (_statusLock) {
      if (DpsDownloadTaskStatus.CANCELLED == _status) {
        DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)",
            _status.toString());
      } else {
        _status = DpsDownloadTaskStatus.DOWNLOADING;
        _taskRunnable.resume(this);
      }
    }
  }

  /**
   * A second call while the task is already cancelled does nothing.
   */
  public void cancel() {
    synchronized (_statusLock) {
      if (_status != DpsDownloadTaskStatus.CANCELLED) {
        _status = DpsDownloadTaskStatus.CANCELLED;
        _taskRunnable.cancel(this);
      }
    }
  }

  public void release() {
    _taskRunnable.detachTask(this);
  }

  // Callback from the task runnable.
  void onTaskRunnableStarted() {
    // Start and progress reports are dropped unless the task is DOWNLOADING, so a paused or
    // cancelled task stays silent.
    if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
      _response.onTaskStarted(this);
    }
  }

  // Callback from the task runnable.
  void onTaskRunnableProgress(long downloadedBytes, long totalBytes) {
    if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
      _response.onTaskProgress(this, downloadedBytes, totalBytes);
    }
  }

  // Callback from the task runnable.
  void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable error) {
    // The final status from the runnable is stored and reported whatever the current status is, so
    // it can overwrite CANCELLED.
    _status = status;
    _response.onTaskDone(this, _status, error);
  }
}
