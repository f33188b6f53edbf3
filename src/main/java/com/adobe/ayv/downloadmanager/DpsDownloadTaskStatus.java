/*
 * Download task states. toString returns the display text, so CANCELLED appears as "Cancelled" in
 * log messages.
 */
package com.adobe.ayv.downloadmanager;

public enum DpsDownloadTaskStatus {
  UNKNOWN("Unknown"),
  DOWNLOADING("Downloading"),
  PAUSED("Paused"),
  SUCCEEDED("Succeeded"),
  FAILED("Failed"),
  CANCELLED("Cancelled");

  private final String _text;

  private DpsDownloadTaskStatus(String text) {
    _text = text;
  }

  public String toString() {
    return _text;
  }
}
