/*
 * Callbacks a caller implements for a download. DpsDownloadTask sends start and progress only
 * while downloading, and completion always.
 */
package com.adobe.ayv.downloadmanager;

public interface IDpsDownloadTaskResponse {
  void onTaskStarted(DpsDownloadTask task);

  void onTaskProgress(DpsDownloadTask task, long downloadedBytes, long totalBytes);

  void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error);
}
