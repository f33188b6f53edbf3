/*
 * Builds a new DpsDownloadRunnable on each call and passes every argument through unchanged.
 * DpsDownloadManager calls it only when no runnable exists yet for the destination path, and does
 * so while holding its own lock. The factory keeps no state and does no locking of its own.
 */
package com.adobe.ayv.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

@Singleton
public class DpsDownloadRunnableFactory {
  @Inject
  public DpsDownloadRunnableFactory() {
  }

  public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager,
                                            URL downloadFromUrl,
                                            File downloadToTempFile,
                                            File downloadToFile,
                                            String downloadToFileMD5,
                                            List<NameValuePair> authHeaders) {
    return new DpsDownloadRunnable(downloadManager,
                                   downloadFromUrl,
                                   downloadToTempFile,
                                   downloadToFile,
                                   downloadToFileMD5,
                                   authHeaders);
  }
}
