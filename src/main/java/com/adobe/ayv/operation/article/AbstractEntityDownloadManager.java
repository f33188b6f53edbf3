/*
 * Abstract base for per-entity download managers that ApplicationDownloadManager stacks, pausing
 * and resuming them through the two download-blocker methods.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.model.Entity;

abstract class AbstractEntityDownloadManager {
	interface EntityDownloadListener {

	}

	private EntityDownloadListener _listener = null;
	private boolean _hasPendingDownloads = false;

	abstract Entity getEntity();

	abstract void addDownloadBlocker(Object source, boolean updateUi);
	abstract void removeDownloadBlocker(Object source);

}
