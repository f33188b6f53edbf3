package com.adobe.ayv.operation.purge;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Class that manages purging of client storage. Please call updatePurgeableSize() immediately
 * after a download completes and registerPurgeBlocker() when an Article or ShareResource
 * is initially introduced to the client.
 */
@Singleton
public class PurgeManager {
	private final SettingsService _settingsService;
	private final BackgroundExecutor _executor;
	private final OperationFactory _operationFactory;
	private final FileUtils _fileUtils;
	private final DatabaseUtils _databaseUtils;

	/**
	 * Purging starts above the upper threshold and stops at or below the lower one. One purge
	 * frees at least the gap between them (128 MB by default) unless the queue runs out first.
	 */
	private final long _cachePurgeUpperThreshold;
	private final long _cachePurgeLowerThreshold;

	/**
	 * Holds every purgeable whose size is counted in _bytesConsumed, blocked or not. Only
	 * unblocked ones sit in _purgeQueue. Both are guarded by the PurgeManager monitor.
	 */
	private final HashMap<Purgeable, PurgeComparable> _purgeablesOnDisk = new HashMap<Purgeable, PurgeComparable>();
	/**
	 * Order is fixed when an item is inserted. A PurgeComparable's blockers and last accessed time
	 * must only change while it is out of the queue, or it sits in the wrong place.
	 */
	private final PriorityBlockingQueue<PurgeComparable> _purgeQueue = new PriorityBlockingQueue<PurgeComparable>();
	private final AtomicLong _bytesConsumed = new AtomicLong(0);

	/**
	 * Each purgeable's size is the sum of its two subdirectories, named by its local storage id,
	 * under these two directories.
	 */
	private final File _cacheDir = MainApplication.getAppContext().getExternalCacheDir();
	private final File _filesDir = MainApplication.getAppContext().getExternalFilesDir(null);

	@Inject
	public PurgeManager(final SettingsService settingsService,
			final BackgroundExecutor executor,
			final OperationFactory operationFactory,
			FileUtils fileUtils,
			DatabaseUtils databaseUtils) {
		_settingsService = settingsService;
		_executor = executor;
		_operationFactory = operationFactory;
		_fileUtils = fileUtils;
		_databaseUtils = databaseUtils;

		Long cachePurgeThreshold = _settingsService.getLong("CachePurgeThreshold");
		Long cachePurgeAmount = _settingsService.getLong("CachePurgeAmount");

		// defaults: purge above 300 MB, by 128 MB
		_cachePurgeUpperThreshold = cachePurgeThreshold == null ? 314572800L : cachePurgeThreshold.longValue();
		// With the defaults, 314572800 - 134217728 = 180355072 bytes (172 MB) is where a purge
		// stops.
		_cachePurgeLowerThreshold = _cachePurgeUpperThreshold - (cachePurgeAmount == null ? 134217728L : cachePurgeAmount.longValue());

		// A negative lower bound means the amount exceeds the threshold. Since _bytesConsumed
		// never drops below 0, every purge would then empty the whole queue.
		if (_cachePurgeLowerThreshold < 0) {
			throw new IllegalStateException("CachePurgeAmount cannot be greater than CachePurgeThreshold");
		}

		// Resume interrupted purges and measure the purgeables already on disk in the background.
		_executor.execute(new Runnable() {

			@Override
			public void run() {
				// Interrupted purges are finished first, before any purgeable is measured below.
				List<Article> articles = _databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true);
				if (articles != null) {
					if (articles.size() > 1) {
						DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d articles with purge in progress. This should not happen.", articles.size());
					}
					for (Article article : articles) {
						AbstractPurgeOperation articlePurge = _operationFactory.createPurgeOperation(article);
						DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for article %s", article.getId());
						articlePurge.run();
					}
				}

				List<SharedResource> sharedResources = _databaseUtils.getPurgeInProgressSharedResources("lastAccessedTime", true);
				if (sharedResources != null) {
					if (sharedResources.size() > 1) {
						DpsLog.e(DpsLogCategory.FILE_PURGE, "Database contained %d shared resources with purge in progress. This should not happen.", sharedResources.size());
					}

					for (SharedResource sharedResource : sharedResources) {
						AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(sharedResource);
						DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge failed to complete during previous startup. Continuing purge for shared resource %s", sharedResource.getId());
						purgeOperation.run();
					}
				}

				articles = _databaseUtils.getPurgeableArticles("lastAccessedTime", true);
				if (articles != null) {
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded articles at startup = %d", articles.size());

					for (Article article : articles) {
						// this will populate the _purgeablesOnDisk collection as well.
						updatePurgeableSize(article);
					}
				}

				sharedResources = _databaseUtils.getPurgeableSharedResources("lastAccessedTime", true);
				if (sharedResources != null) {
					DpsLog.v(DpsLogCategory.FILE_PURGE, "Total # downloaded shared resources at startup = %d", sharedResources.size());

					for (SharedResource sharedResource : sharedResources) {
						updatePurgeableSize(sharedResource);
					}
				}

				// the storage already consumed may exceed the upper threshold
				initiatePurgeCheckIfNeeded();
			}
		});
	}

	private AbstractPurgeOperation _purgeOperation = null;
	private final AtomicBoolean _purgeNeeded = new AtomicBoolean(false);
	private final AtomicBoolean _receivedDiskFullFailure = new AtomicBoolean(false);

	/**
	 * 
	 * This function should be called when an operation fails because the device is out of
	 * disk space.
	 */
	public synchronized void onDiskFullFailure() {
		DpsLog.w(DpsLogCategory.FILE_PURGE, "Purge manager has been notified that the disk is full.");

		_receivedDiskFullFailure.set(true);
		initiatePurgeCheckIfNeeded();
	}

	private void initiatePurgeCheckIfNeeded() {
		// _purgeNeeded keeps at most one _purgeRunnable pending. The runnable clears it before
		// rechecking the thresholds.
		if ((_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get()) && !_purgeNeeded.getAndSet(true)) {
			_executor.execute(_purgeRunnable);
		}
	}

	private final Runnable _purgeRunnable = new Runnable() {

		/**
		 * This relies on synchronized methods registerPurgeBlocker()/unregisterPurgeBlocker() so that
		 * we can assume that the purge queue and purgable size will not be modified during the execution
		 * of this function call.
		 * 
		 * After the purge operation is assigned to _purgeOperation, it is safe to remove the lock as any cancel
		 * to _purgeOperation will trigger a cancel on the operation.
		 */
		@Override
		public void run() {
			synchronized (this) {
				// Clearing the flag first lets a threshold crossing during this run schedule
				// another run.
				if (_purgeNeeded.getAndSet(false) && (_bytesConsumed.get() > _cachePurgeUpperThreshold || _receivedDiskFullFailure.get())) {
					DpsLog.v(
						DpsLogCategory.FILE_PURGE, "Purge started _bytesConsumed=%d _cachePurgeUpperThreshold=%d _cachePurgeLowerThreshold=%d _receivedDiskFullFailure=%b _purgeQueue=%d",
						_bytesConsumed.get(), _cachePurgeUpperThreshold, _cachePurgeLowerThreshold, _receivedDiskFullFailure.get(), _purgeQueue.size());

					// After a disk-full failure the lower threshold is ignored and the loop purges
					// until the queue is empty.
					while (((_bytesConsumed.get() > _cachePurgeLowerThreshold) || _receivedDiskFullFailure.get()) && !_purgeQueue.isEmpty()) {
						PurgeComparable comparable;
						synchronized (PurgeManager.this) {
							// Polled under the manager's lock because registerPurgeBlocker removes
							// from the same queue.
							comparable = _purgeQueue.poll();
						}

						if (comparable != null) {
							try {
								AbstractPurgeOperation purgeOperation = _operationFactory.createPurgeOperation(comparable.purgeable);
								synchronized (PurgeManager.this) {
									// Published under the lock so registerPurgeBlocker can cancel
									// it while it runs.
									_purgeOperation = purgeOperation;
								}

								/**
								 * A purge blocker was registered while the purgeable was queued, so it is
								 * not purged.
								 */
								if (!comparable.purgeBlockers.isEmpty()) {
									_purgeOperation.cancel();
									continue;
								}

								_purgeOperation.run();
								switch (_purgeOperation.getState()) {
								case FAILED:
									DpsLog.e(DpsLogCategory.FILE_PURGE, _purgeOperation.getThrowable(), "Failure while purging %s", comparable.purgeable.getId());
									break;

								case COMPLETED:
									// The fall-through into default is deliberate, so completed
									// purges are logged too. Only completion drops the map entry.
									// After a cancel the entry stays mapped but unqueued until its
									// last blocker is unregistered.
									synchronized (PurgeManager.this) {
										_purgeablesOnDisk.remove(comparable.purgeable);
									}

								default:
									// Log a message for completed and all other non-failed states
									DpsLog.d(DpsLogCategory.FILE_PURGE, "Finished purging %s with Operation state %s localStorageId=%s bytesPurged=%d", comparable.purgeable.getId(),
										_purgeOperation.getState(), comparable.purgeable.getLocalStorageId(), _purgeOperation.getBytesPurged());
									break;
								}

								// Bytes reported in any state, failure included, are subtracted.
								// The total is clamped at 0 so a deleted count larger than the
								// measured size cannot leave it negative.
								if (_bytesConsumed.addAndGet(-_purgeOperation.getBytesPurged()) < 0) {
									DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager._purgeRunnable _bytesConsumed < 0, reset it to 0");

									_bytesConsumed.set(0);
								}

							} finally {
								/**
								 * By locking this we ensure that _purgeOperation will not be null while
								 * the purgeOperation is currently running and canceling would have no effect.
								 * Setting the purgeOperation to null means that if it is canceled, it will have
								 * no effect.
								 */
								synchronized (PurgeManager.this) {
									_purgeOperation = null;
								}
							}
						}
					}

					DpsLog.v(DpsLogCategory.FILE_PURGE, "Purge is completed _bytesConsumed=%d", _bytesConsumed.get());
					// Cleared only once the queue is drained or usage is at or below the lower
					// threshold.
					_receivedDiskFullFailure.set(false);
				}
			}
		}

	};

	/**
	 * 
	 * This registers an entity which prevents a particular article from being purged.
	 * 
	 * @param purgeable - The Article or ShareResource that cannot be purged
	 * @param purgeBlocker - A unique identifier for the purge blocker
	 */
	public synchronized void registerPurgeBlocker(Purgeable purgeable, Object purgeBlocker) {
		// A queued comparable is taken out before the blocker is added, which keeps the queue
		// order valid. Its access time is refreshed only if it was queued.
		PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

		// we have a new purgeable entity, track it
		if (comparable == null) {
			// A purgeable first seen here is counted and mapped but not queued. It enters the
			// queue when its last blocker is unregistered.
			comparable = createPurgeComparable(purgeable);
		} else {
			// if the purgeable was waiting in the queue, take it out and
			// update the last accessed time.
			if (_purgeQueue.remove(comparable)) {
				comparable.updateLastAccessedTime();
			}
		}

		// Blockers form a set, so registering the same blocker twice needs only one unregister.
		comparable.purgeBlockers.add(purgeBlocker);

		// if there is a purge operation on the purgeable, cancel it
		if (_purgeOperation != null && _purgeOperation.getPurgeable() == purgeable) {
			// Matched by identity with the running operation's purgeable.
			_purgeOperation.cancel();
		}

		// An article in use also blocks its shared resources, with the article itself as the
		// blocker.
		if (purgeable instanceof Article) {
			updateSharedResourcePurgeBlockers((Article) purgeable, comparable);
		}
	}

	/**
	 * 
	 * This unregisters an entity which prevents an particular article from being purged.
	 * 
	 * @param purgeable - The Article or ShareResource that cannot be purged
	 * @param purgeBlocker - The unique identifier for the purge blocker
	 */
	public synchronized void unregisterPurgeBlocker(Purgeable purgeable, Object purgeBlocker) {
		// Unknown purgeables only log a warning. This includes a shared resource being
		// unregistered by an article that never registered it.
		if (_purgeablesOnDisk.get(purgeable) == null) {
			DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. No purge blockers previously registered for purgeable %s", purgeBlocker, purgeable.getId());
			return;
		}

		PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);

		/**
		 * This only continues if we can safely remove the blocker.
		 */
		if (comparable == null || !comparable.purgeBlockers.remove(purgeBlocker)) {
			DpsLog.w(
				DpsLogCategory.FILE_PURGE, "Could not unregister purge blocker %s. This purge blocker was not previously registered for purgeable %s", purgeBlocker,
				purgeable.getId());
			return;
		}

		// Once the article has no blockers left, this unregisters it from each of its shared
		// resources.
		if (purgeable instanceof Article) {
			updateSharedResourcePurgeBlockers((Article) purgeable, comparable);
		}

		/*
		 * If we can safely remove the purgeBlocker and there are no more purgeBlockers,
		 * update the last accessed time the comparator and resort the queue.
		 */
		if (comparable.purgeBlockers.isEmpty()) {
			// Re-queued only after the last blocker is gone. The fresh time puts it behind items
			// that have been idle longer.
			comparable.updateLastAccessedTime();
			_purgeQueue.add(comparable);
			initiatePurgeCheckIfNeeded();
		}
	}

	/**
	 * 
	 * This should be called each time an article is downloaded to ensure that shared resources
	 * do not get purged out from under it. Do not call this when shared resource objects are
	 * being downloaded, instead call updateSharedResourcePurgeBlockers(Article) once shared
	 * resources are downloaded.
	 * 
	 * @param article
	 */
	public synchronized void updateSharedResourcePurgeBlockers(Article article) {
		if (article == null) {
			throw new IllegalArgumentException("Article must not be null");
		}

		PurgeComparable comparable = _purgeablesOnDisk.get(article);
		if (comparable == null) {
			// the purgeable is not on disk, generate the comparable.
			comparable = createPurgeComparable(article);
		}

		updateSharedResourcePurgeBlockers(article, comparable);
	}

	private synchronized void updateSharedResourcePurgeBlockers(Article article, PurgeComparable articleComparable) {
		Collection<ArticleSharedResource> articleSharedResources = null;
		// Shared resource joins come from the article once they are downloaded, otherwise from its
		// manifest. With no manifest nothing changes.
		if (article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
			articleSharedResources = article.getArticleSharedResources();
		} else {
			ManifestJsonDescriptor jsonDescriptor = article.getManifestJson();
			articleSharedResources = jsonDescriptor == null ? null : jsonDescriptor.articleSharedResources.values();
		}

		if (articleSharedResources != null) {
			for (ArticleSharedResource articleSharedResource : articleSharedResources) {
				SharedResource sharedResource = articleSharedResource.getSharedResource();

				// The article is registered or unregistered on every shared resource, depending on
				// whether it is currently blocked. This re-enters the synchronized public methods
				// on the same monitor.
				if (articleComparable.purgeBlockers.isEmpty()) {
					unregisterPurgeBlocker(sharedResource, article);
				} else {
					registerPurgeBlocker(sharedResource, article);
				}
			}
		}
	}

	/**
	 * 
	 * A purgeable entity is added to the purge queue the first time its size is updated. Purge Blockers
	 * should be registered with that purgeable prevent it from being purged at unexpected times.
	 * 
	 * @param purgeable
	 */
	public synchronized void updatePurgeableSize(Purgeable purgeable) {
		PurgeComparable comparable = _purgeablesOnDisk.get(purgeable);
		if (comparable == null) {
			// A new purgeable is queued at once, since its size was already counted by the
			// constructor. A later registerPurgeBlocker takes it back out.
			comparable = createPurgeComparable(purgeable);
			_purgeQueue.add(comparable);
		} else {
			// Returns the change since the last measurement, e.g. 10 MB before and 12 MB now gives
			// +2 MB.
			long diff = comparable.updateSize();

			if (_bytesConsumed.addAndGet(diff) < 0) {
				DpsLog.w(DpsLogCategory.FILE_PURGE, "PurgeManager.updatePurgeableSize _bytesConsumed < 0, reset it to 0");

				_bytesConsumed.set(0);
			}
		}

		DpsLog.v(DpsLogCategory.FILE_PURGE, "Total bytes consumed by all purgeables %d", _bytesConsumed.get());
		initiatePurgeCheckIfNeeded();
	}

	private PurgeComparable createPurgeComparable(Purgeable purgeable) {
		PurgeComparable comparable = new PurgeComparable(purgeable);
		_purgeablesOnDisk.put(purgeable, comparable);
		// The constructor has just measured the directories, so the full size is counted once
		// here. Later changes arrive as differences from updateSize.
		_bytesConsumed.addAndGet(comparable.getPurgeableSize());
		return comparable;
	}

	/**
	 * Queue entry for one purgeable. The head of the queue is the least recently accessed
	 * unblocked item.
	 */
	private class PurgeComparable implements Comparable<PurgeComparable> {
		public final Purgeable purgeable;
		public final Set<Object> purgeBlockers = new HashSet<Object>();

		private AtomicLong _lastAccessedTime;
		private long _sizeInBytes = 0;

		private final File _fileDir;
		private final File _cacheDir;

		public PurgeComparable(Purgeable purgeable) {
			this.purgeable = purgeable;
			_lastAccessedTime = new AtomicLong(purgeable.getLastAccessedTime());
			_fileDir = new File(PurgeManager.this._filesDir, purgeable.getLocalStorageId());
			_cacheDir = new File(PurgeManager.this._cacheDir, purgeable.getLocalStorageId());
			updateSize();
		}

		public void updateLastAccessedTime() {
			_lastAccessedTime.set(System.currentTimeMillis());
			// The new time is persisted on the background executor, outside the caller's lock.
			_executor.execute(_updateTimeOperationRunnable);
		}

		public synchronized long updateSize() {
			long fileDirSize = _fileUtils.getDirectorySize(_fileDir);
			long cacheDirSize = _fileUtils.getDirectorySize(_cacheDir);
			long diff = fileDirSize + cacheDirSize - _sizeInBytes;
			_sizeInBytes = fileDirSize + cacheDirSize;
			DpsLog.v(DpsLogCategory.FILE_PURGE, "Updated purgeable sizes. cache:%d, final:%d, total:%d - %s", cacheDirSize, fileDirSize, _sizeInBytes, purgeable.getId());
			return diff;
		}

		public long getPurgeableSize() {
			return _sizeInBytes;
		}

		@Override
		public int compareTo(PurgeComparable another) {
			// Starts at -1, which is also the result for a null argument and for an unblocked item
			// compared with a blocked one.
			int comparable = -1;
			if (another != null) {
				// blocked comparables sort after unblocked ones, the rest by last accessed time
				boolean meBlocked = !purgeBlockers.isEmpty();
				boolean anotherBlocked = !another.purgeBlockers.isEmpty();

				if (meBlocked && anotherBlocked) {
					comparable = 0;
				} else if (meBlocked || !anotherBlocked) {
					if (meBlocked && !anotherBlocked) {
						comparable = 1;
					} else {
						// The older access time sorts first and so is purged first.
						comparable = _lastAccessedTime.get() == another._lastAccessedTime.get() ? 0 : _lastAccessedTime.get() < another._lastAccessedTime.get() ? -1 : 1;
					}
				}
			}

			return comparable;
		}

		private final Runnable _updateTimeOperationRunnable = new Runnable() {
			private final AtomicBoolean _isUpdatingAccessedTime = new AtomicBoolean(false);

			@Override
			public void run() {
				// At most one write per purgeable runs at a time. A call arriving during a write
				// is dropped.
				if (!_isUpdatingAccessedTime.getAndSet(true)) {
					try {
						UpdateAccessedTimeOperation operation = _operationFactory.createUpdateAccessedTimeOperation(purgeable, _lastAccessedTime.get());
						operation.run();
					} finally {
						_isUpdatingAccessedTime.set(false);
					}
				}
			}

		};
	}
}
