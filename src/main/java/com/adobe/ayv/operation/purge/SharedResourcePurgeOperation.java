/*
 * Deletes a shared resource's downloaded files and keeps its persisted download state in step with
 * the deletion. doWork marks the resource PURGE_IN_PROGRESS and persists that before deleting
 * anything. It then removes the temp root and the main root, summing the bytes deleted. It records
 * NOTHING on success or DOWNLOAD_INITIATED if a deletion throws, and persists the state either
 * way. PurgeManager reads getBytesPurged afterwards to lower its running total.
 */
package com.adobe.ayv.operation.purge;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * 
 * A purge operation for shared resources.
 */
public class SharedResourcePurgeOperation extends AbstractPurgeOperation {

	private final SharedResource _sharedResource;

	@Inject
	FileUtils _fileUtils;

	private long _bytesPurged = 0;

	public SharedResourcePurgeOperation(SharedResource sharedResource) {
		super(true);
		_sharedResource = sharedResource;
	}

	@Override
	Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());

		checkForInterruption();

		// set it to PURGE_IN_PROGRESS, so an interrupted purge can be resumed on the next startup
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
		_sharedResource.persist();

		try {
			File tempRoot = _sharedResource.getTempRoot();
			if (tempRoot != null && tempRoot.exists()) {
				// This is an assignment rather than an addition, so this deletion starts the
				// count. If the temp root is absent, the count stays 0 and the main root's bytes
				// are added to it.
				_bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
			}

			checkForInterruption();

			// delete all objects (and directories)
			File destRoot = _sharedResource.getRoot();
			if (destRoot != null && destRoot.exists()) {
				_bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
			}

			// Reached only when both deletions return without throwing.
			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
		} catch (Exception e) {
			// fall back to DOWNLOAD_INITIATED so the files get downloaded again if this fails.
			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
		} finally {
			_sharedResource.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return _bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _sharedResource.getId();
	}

}
