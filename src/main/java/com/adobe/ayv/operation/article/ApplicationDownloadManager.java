/*
 * Keeps a stack of fragment-level entity download managers so that only the top one runs. Pushing
 * a manager blocks the one beneath it, and popping the top unblocks the new top. Both calls must
 * come from the main thread. This singleton is the blocker source, so each blocker added is later
 * removed under the same object.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationDownloadManager {
	/**
	 * The top entry is the active manager; managers below it were given this object as a blocker
	 * when something was pushed over them.
	 */
	private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();
	private final ThreadUtils _threadUtils;

	@Inject
	public ApplicationDownloadManager(ThreadUtils threadUtils) {
		_threadUtils = threadUtils;
	}

	public void addFragmentDownloadManager(AbstractEntityDownloadManager downloadManager) {
		// The thread check comes before any change, so a wrong-thread call throws and leaves the
		// stack untouched.
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
		}

		if (!_fragmentDownloadManagers.empty()) {
			AbstractEntityDownloadManager topDownloadManager = _fragmentDownloadManagers.peek();
			DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", topDownloadManager.getEntity().getId());
			topDownloadManager.addDownloadBlocker(this, true);
		}
		DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", downloadManager.getEntity().getId());
		_fragmentDownloadManagers.push(downloadManager);
	}

	public void removeFragmentDownloadManager(AbstractEntityDownloadManager downloadManager) {

		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
		}

		// On an empty stack this logs an error with a fresh IllegalStateException and returns
		// without throwing.
		if (_fragmentDownloadManagers.empty()) {
			DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
		} else if (_fragmentDownloadManagers.peek() == downloadManager) {
			_fragmentDownloadManagers.pop();
			DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", downloadManager.getEntity().getId());

			if (!_fragmentDownloadManagers.empty()) {
				AbstractEntityDownloadManager topDownloadManager = _fragmentDownloadManagers.peek();
				DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", topDownloadManager.getEntity().getId());
				topDownloadManager.removeDownloadBlocker(this);
			}
		} else {
			// A manager removed from below the top keeps its blocker, and the current top keeps
			// running; Stack.remove drops only the first equal entry. For example, with stack A,
			// B, C, removing A leaves B, C, and C stays active.
			if (_fragmentDownloadManagers.remove(downloadManager)) {
				DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
			} else {
				DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
			}
		}
	}
}
