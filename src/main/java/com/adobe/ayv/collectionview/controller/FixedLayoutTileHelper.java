package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.content.MemoryManager;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.article.CollectionDownloadManager;
import com.adobe.ayv.signal.Signal;

import java.io.IOException;

/**
 * This class encapsulates a Tile and its state.
 */
public class FixedLayoutTileHelper {
	public enum TileLoadState {
		/**
		 * none of the tile's assets load
		 */
		NONE,
		/**
		 * just the tile's assets have been loaded, overlays have not yet
		 * been rendered into the views
		 */
		TILE_ASSETS_ONLY,
		/**
		 * the tile's assets and overlays have been loaded
		 */
		TILE_ASSETS_AND_OVERLAYS;
	}

	public enum TileInstallationState {
		/**
		 * The tile is not installed and there is no download in progress
		 * for its assets
		 */
		NONE,
		/**
		 * The tile is not installed but the tiles assets have been requested
		 */
		REQUESTED,
		/**
		 * The tile is installed and available
		 */
		INSTALLED;
	}

	private final CollectionElement _collectionElement;
	private final Article _article;
	public final Tile tile;
	private final CollectionDownloadManager _downloadManager;
	private final MemoryManager _memoryManager;

	private TileLoadState _loadState = TileLoadState.NONE;
	private TileInstallationState _installationState = TileInstallationState.NONE;
	/**
	 * Guards _installationState, _tileDownload and the install step in the download handler.
	 */
	private final Object _installationStateLock = new Object();

	private Operation<OperationProgress> _tileDownload = null;
	/**
	 * This can run from the operation's signal as well as directly from requestTileDownload. The
	 * lock and the INSTALLED check turn a second COMPLETED dispatch into a no-op.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _tileDownloadStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> operation) {
			OperationState state = operation.getState();
			switch (state) {
			case COMPLETED:
				// make sure to not install a tile twice, in the case where onDispatch
				// is slow and is called twice
				synchronized (_installationStateLock) {
					if (_installationState != TileInstallationState.INSTALLED) {
						setInstallationState(TileInstallationState.INSTALLED);

						// clean up
						if (_tileDownload != null) {
							// Detaching and clearing _tileDownload makes cancelTileDownload skip
							// the cancel once the tile is installed.
							_tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
							_tileDownload = null;
						}

						// a tile has been added, let the memory manager recompute its lifecycle windows
						_memoryManager.onLifecycleWindowsInvalidated();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	public FixedLayoutTileHelper(CollectionElement collectionElement,
								 Article article,
								 Tile tile,
								 CollectionDownloadManager downloadManager,
								 MemoryManager memoryManager) {
		_collectionElement = collectionElement;
		_article = article;
		this.tile = tile;
		// An already installed tile starts as INSTALLED rather than NONE.
		_installationState = tile.isInstalled() ? TileInstallationState.INSTALLED : TileInstallationState.NONE;
		_downloadManager = downloadManager;
		_memoryManager = memoryManager;
	}
 
	public TileLoadState getLoadState() {
		return _loadState;
	}

	/**
	 * Unlike the installation state, the load state is not synchronized.
	 */
	public void setLoadState(TileLoadState loadState) {
		_loadState = loadState;
	}

	public TileInstallationState getInstallationState() {
		synchronized (_installationStateLock) {
			return _installationState;
		}
	}

	/**
	 * Callers may already hold the lock; Java monitors are reentrant, so the nested synchronized
	 * is allowed.
	 */
	private void setInstallationState(TileInstallationState installationState) {
		synchronized (_installationStateLock) {
			if (_installationState != installationState) {
				_installationState = installationState;
			}
		}
	}

	/**
	 * Requests the download of the tile's assets and tracks its state.
	 */
	public void requestTileDownload() {
		synchronized (_installationStateLock) {
			// leave the state as "none" if requesting fails
			setInstallationState(TileInstallationState.REQUESTED);
			try {
				_tileDownload = _downloadManager.requestTileDownload(_collectionElement, _article, tile);
			} catch (IOException e) {
				setInstallationState(TileInstallationState.NONE);
				return;
			}

			// The handler is added before the manual dispatch. A completion that arrives between
			// the two is then caught by the lock and the INSTALLED check rather than lost.
			_tileDownload.getStateChangeSignal().add(_tileDownloadStateChangeHandler);
			// dispatch one time for the current state, since some transitions may have
			// occurred before a handler was added
			_tileDownloadStateChangeHandler.onDispatch(_tileDownload);
		}
	}

	public void cancelTileDownload() {
		// request may have finished or it may not have been
		// requested, or it may not be downloading yet (if
		// there was an exception requesting it), so be
		// careful! The lock keeps the download handler from clearing _tileDownload meanwhile.
		synchronized (_installationStateLock) {
			if (_tileDownload != null) {
				// The handler is removed first, so no later state change of this operation reaches it.
				_tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);

				// The download is cancelled by tile, not through the operation object.
				_downloadManager.cancelDownloadRequest(tile);
				_tileDownload = null;

				// Only a pending request falls back to NONE; an INSTALLED tile stays installed.
				if (_installationState == TileInstallationState.REQUESTED) {
					setInstallationState(TileInstallationState.NONE);
				}
			}
		}
	}
}
