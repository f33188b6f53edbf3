/*
 * Queues article parse buckets and tile downloads for one collection and orders them by distance
 * from the user's current focus. Requests enter through downloadAndParseArticle or
 * requestTileDownload. These reuse any pending operation, attach a state handler and schedule a
 * task. The TaskScheduler then feeds tasks back through add and poll, which keep a tree keyed by
 * viewable index in which tile tasks sit under a TILE_CONTAINER parent's subtree. Scroll signals
 * post a reprioritize pass, which applies deferred cancellations and pauses running work when a
 * nearer task exists, and a background update of the focus operation reported to a listener.
 * Download blockers pause the scheduler until the last blocker is removed.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.ArticleScrollPosition;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.ScrollPosition;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationBucket;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.article.ArticleDownloadFutureTask.DownloadTaskType;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.TaskQueue;
import com.adobe.ayv.utils.concurrent.TaskScheduler;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask> {

    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;

    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final CollectionScrollPositionManager _scrollPositionManager;

    public CollectionDownloadManager(CollectionElement collectionElement, Collection collection, CollectionScrollPositionManager scrollPositionManager) {
        // Injection has to happen first, because the scheduler below is built from the injected
        // _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        this._collectionElement = collectionElement;
        this._collection = collection;
        // Seeds the position used for distance calculations; the collection scroll handler
        // replaces it on every later change.
        this._scrollPosition = scrollPositionManager.getScrollPosition();
        // The scheduler pulls its work from this object through the TaskQueue methods add and
        // poll, so the tree below decides download order.
        this._downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);

        this._scrollPositionManager = scrollPositionManager;
        // Scroll changes drive reprioritization only while this handler is attached; the blocker
        // methods detach and reattach it.
        this._scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Callers currently blocking downloads. While the set is non-empty, the scheduler stays paused
     * and collection scroll changes are ignored. Because it is a set, adding the same caller twice
     * still needs only one remove.
     */
    private final Set<Object> _downloadBlockers = new HashSet<Object>();

    @Override
    public void addDownloadBlocker(Object caller, boolean cancelActiveOperations) {
        synchronized (_downloadBlockers) {
            if (_downloadBlockers.isEmpty()) {
                this._scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                _downloadScheduler.pause();
            }
            _downloadBlockers.add(caller);
        }

        if (cancelActiveOperations) {
            // Fetched before clearRunningTasks so that the loop can still reach the operations of
            // the tasks that were running.
            Set<ArticleDownloadFutureTask> tasks = _downloadScheduler.getRunningTasks();

            _downloadScheduler.clearRunningTasks();
            for (ArticleDownloadFutureTask task : tasks) {
                task.request.operation.cancel();
            }
        }
    }

    @Override
    public void removeDownloadBlocker(Object caller) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(caller);
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity() {
        // The managed entity is the collection itself.
        return _collection;
    }

    @Inject
    BackgroundExecutor _executor;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Non-tile requests that are still in progress, keyed by collection element; requestDownload
     * uses this map to return an existing operation instead of starting a duplicate.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Tile requests in progress, keyed by tile. The focus update looks up the focused tile's
     * operation here.
     */
    private final Map<Tile, ArticleDownloadFutureTask> _pendingTileTasks = new ConcurrentHashMap<Tile, ArticleDownloadFutureTask>();
    /**
     * Article buckets marked by cancelDownloadRequest. They are only cancelled on the next
     * reprioritize pass, not when marked.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
    /**
     * Tile downloads marked for cancellation on the next reprioritize pass. Requesting the same
     * tile again before that pass removes the mark (see getPendingOperation).
     */
    private final Map<Tile, ArticleDownloadFutureTask> _tileDownloadsToCancel = new ConcurrentHashMap<Tile, ArticleDownloadFutureTask>();
    // The tree map will hold a list of top level operations to download.
    // An operation will either be an article or a container of tile downloads for an article.
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();

    /**
     * Operation of the pending tile task at the focused tile of the focused article, or null. It
     * is changed only by _focusOperationUpdateRunnable, and the listener is told of each change.
     */
    private Operation<OperationProgress> _focusOperation = null;
    private FocusOperationChangedListener _focusOperationChangedListener = null;

    /**
     * Volatile so that a position written by the collection handler is seen by poll, the
     * reprioritize pass and the focus update, whichever thread runs them.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;

    /**
     * Attached to each article that has a tile container (see add) and detached when its subtree
     * empties. It reacts only when the focused tile index changes. A previous position that is not
     * an ArticleScrollPosition counts as focus -1, so a first position with focus 0 triggers an
     * update.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articleScrollPositionChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    ScrollPosition newPosition = (ScrollPosition) change.getNewValue();
                    if (newPosition instanceof ArticleScrollPosition) {
                        ScrollPosition oldPosition = (ScrollPosition) change.getOldValue();
                        int oldFocus = -1;
                        if (oldPosition instanceof ArticleScrollPosition) {
                            oldFocus = ((ArticleScrollPosition) oldPosition).getFocusIndex();
                        }
                        int newFocus = ((ArticleScrollPosition) newPosition).getFocusIndex();

                        if (oldFocus != newFocus) {
                            // The focused tile position changed in the article, so update the
                            // download priority.
                            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                            updateFocusOperation();
                        }
                    }
                }
            }
        }
    };

    /**
     * Every scrollPosition change replaces _scrollPosition, even when the focus stays the same, so
     * that distances use the latest viewable elements. Only a change of focus index triggers
     * reprioritizing and a focus update.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
            if ("scrollPosition".equals(data.getPropertyName())) {
                CollectionScrollPosition oldPosition = (CollectionScrollPosition) data.getOldValue();

                _scrollPosition = (CollectionScrollPosition) data.getNewValue();

                if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                    // The focused article position changed in the collection, so update the
                    // download priority.
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                    updateFocusOperation();
                }
            }
        }
    };

    /**
     * The scheduler is paused for the whole pass so that poll cannot hand out tasks while the tree
     * and running set are being changed. Deferred cancellations are applied first. The
     * highest-priority entry is then compared with the running tasks, and if it is nearer, those
     * tasks are dropped from the scheduler and their operations paused. The PAUSED handler in
     * requestDownload reschedules a clone of each paused task, so the paused work returns to the
     * queue.
     */
    private final Runnable _reprioritizeRunnable = new Runnable() {
        @Override
        public void run() {
            _downloadScheduler.pause();

            synchronized (CollectionDownloadManager.this) {
                // Cancel any selected operations being removed
                for (ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
                    DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);
                    task.request.operation.cancel();
                    // Article entries are removed from the tree here. Cancelled tile tasks are
                    // cleaned up by their CANCELLED handler, which removes them from their
                    // parent's subtree.
                    _operationTree.remove(task.request.collectionElement.getViewableIndex());
                }
                _operationTasksToCancel.clear();

                for (ArticleDownloadFutureTask task : _tileDownloadsToCancel.values()) {
                    DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling tile download after dwell %s, %s", task.request.article, task.request.tile);
                    task.request.operation.cancel();
                }
                _tileDownloadsToCancel.clear();
            }

            Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();

            Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry();
            ArticleDownloadFutureTask startTask = (startEntry == null ? null : startEntry.getValue());

            // Preemption is only considered when there is both a queued candidate and running
            // work.
            if (startTask != null && !runningTasks.isEmpty()) {
                // Example: focus index 5, a running bucket at index 8 (distance 3) and a queued
                // task at index 6 (distance 1). The queued task is nearer, so the running
                // operation is paused and later requeued.
                if (isTaskHigherPriority(startTask, runningTasks)) {
                    DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                            "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                    _downloadScheduler.clearRunningTasks();

                    for (ArticleDownloadFutureTask task : runningTasks) {
                        // Now that we've cancelled the task, we have to pause the associated operation.
                        // When the operation is paused, we'll then re-schedule the task so download does not get
                        // dragged down.
                        task.request.operation.pause();
                    }
                } else {
                    DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                            "Not reprioritizing download operations. Highest priority task did not change.");
                }
            } else {
                DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                        "Not reprioritizing download operations. Nothing to reprioritize.");
            }

            // Resume is skipped while any blocker is registered, so that a pass triggered during a
            // block does not undo the pause set by addDownloadBlocker.
            if (_downloadBlockers.isEmpty()) {
                _downloadScheduler.resume();
            }
        }
    };

    /**
     * Merges focus updates. updateFocusOperation submits the runnable only when it flips this flag
     * from false to true, and the runnable clears the flag before working, so a request that
     * arrives during a run schedules one more run.
     */
    private AtomicBoolean _needsFocusOperationUpdate = new AtomicBoolean(false);

    private final Runnable _focusOperationUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (_needsFocusOperationUpdate.getAndSet(false)) {
                synchronized (CollectionDownloadManager.this) {
                    int focusIndex = _scrollPosition.getFocusIndex();
                    // The focus index is used as a position in the viewable element list and must
                    // be inside that list.
                    CollectionElement collElement = _scrollPosition.getViewableElements().get(focusIndex);

                    ContentElement<?> ce = collElement.getContentElement();
                    Operation<OperationProgress> focusOperation = null;
                    // Non-article content leaves the focus operation null.
                    if (ce instanceof Article) {
                        ArticleDownloadFutureTask focusTask = null;
                        Article article = (Article) ce;

                        List<Tile> tiles = article.getTiles();
                        if (tiles.size() > 0) {

                            int tileFocus = 0;
                            ScrollPosition position = collElement.getScrollPosition();
                            if (position instanceof ArticleScrollPosition) {
                                tileFocus = ((ArticleScrollPosition) position).getFocusIndex();
                            }

                            // A tile focus of -1 selects the last tile; for example, with 4 tiles
                            // it selects tiles.get(3).
                            if (tileFocus == -1) {
                                tileFocus = tiles.size() - 1;
                            }

                            Tile tile = tiles.get(tileFocus);
                            // Only pending tile tasks can become the focus operation. A focused
                            // tile that has no pending download gives null.
                            ArticleDownloadFutureTask pendingTask = _pendingTileTasks.get(tile);
                            focusTask = pendingTask;
                        }

                        if (focusTask == null) {
                            focusOperation = null;
                        } else {
                            focusOperation = focusTask.request.operation;
                        }
                    }


                    // The listener is called only when the focus operation changes by identity. It
                    // is called on the executor thread while this manager's lock is held.
                    if (focusOperation != _focusOperation) {
                        _focusOperation = focusOperation;
                        if (null != _focusOperationChangedListener) {
                            _focusOperationChangedListener.onFocusOperationChanged(_focusOperation);
                        }
                    }
                }
            }
        }
    };

    @Override
    public synchronized boolean add(ArticleDownloadFutureTask task) {
        ArticleDownloadRequest request = task.request;

        int index = request.collectionElement.getViewableIndex();
        if (request.type != DownloadTaskType.TILE) {
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for article:%s", request.article.getId());
            // This is a top level operation so add to the operation tree.
            _operationTree.put(index, task);
        } else {
            ArticleDownloadFutureTask parent = _operationTree.get(index);
            if (parent == null || parent.request.type != DownloadTaskType.TILE_CONTAINER) {
                DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Creating empty parent task for tile:%d, article:%s", request.tile.getIndex(), request.article.getId());

                // We need to create a new parent so insert it in the operation tree and add this item to the tile subtree.
                ArticleDownloadRequest parentRequest = new ArticleDownloadRequest(DownloadTaskType.TILE_CONTAINER, request.collectionElement, request.article, null, null);
                parent = ArticleDownloadFutureTask.create(parentRequest);
                _operationTree.put(index, parent);

            }
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for tile:%d, article:%s", request.tile.getIndex(), request.article.getId());

            // Subtree keys are tile indices, so a second task for the same tile index replaces the
            // first.
            parent.request.subtree.put(request.tile.getIndex(), task);

            // Watching the article lets tile focus changes inside it reprioritize its tile
            // downloads.
            parent.request.collectionElement.getChangedSignal().add(_articleScrollPositionChangeHandler);
        }

        return true;
    }

    @Override
    public void clear() {
        purgeAndDestroy();
        if (_downloadBlockers.isEmpty()) {
            _downloadScheduler.resume();
        }
    }

    /**
     * Rebuilds the tree under each task's current viewable index, for use after elements have
     * moved in the collection. If two tasks now share an index, the one iterated later (higher old
     * key) replaces the other. Example: old keys {2, 5}, where the element at 5 is now viewable at
     * 2, give {2: the task from old key 5}.
     */
    public synchronized void updateDownloadPriority() {
        _downloadScheduler.pause();
        TreeMap<Integer, ArticleDownloadFutureTask> oldTree = (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();
        _operationTree.clear();

        for (Map.Entry<Integer, ArticleDownloadFutureTask> e : oldTree.entrySet()) {
            ArticleDownloadFutureTask value = e.getValue();
            _operationTree.put(value.request.collectionElement.getViewableIndex(), value);
        }

        if (_downloadBlockers.isEmpty()) {
            _downloadScheduler.resume();
        }
    }

    /**
     * Purges the download queue and cancels the running operations.
     */
    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Purging article download queue.");
        // The scheduler is paused and left paused. clear resumes it afterwards; other callers must
        // resume it themselves.
        _downloadScheduler.pause();

        synchronized (this) {
            _operationTree.clear();
            _pendingArticleTasks.clear();
            _pendingTileTasks.clear();
            _operationTasksToCancel.clear();
            _tileDownloadsToCancel.clear();
        }

        Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
        _downloadScheduler.clearRunningTasks();
        for (ArticleDownloadFutureTask task : runningTasks) {
            // Cancelling fires each operation's CANCELLED handler, which finds the maps already
            // empty.
            task.request.operation.cancel();
        }
    }

    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        ArticleDownloadFutureTask task = null;
        Map.Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();

        if (entry == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Start entry was null. No items remaining to download.");
        } else {
            task = entry.getValue();
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Next task article:%s, type:%s, index:%d, tile:%s",
                    task.request.article.getId(),
                    task.request.type,
                    entry.getKey(),
                    (task.request.tile != null ? task.request.tile.getIndex() : null));

            if (task.request.type == DownloadTaskType.TILE) {
                ArticleDownloadFutureTask parent = _operationTree.get(task.request.collectionElement.getViewableIndex());
                removeTaskFromSubtree(parent, task.request.tile.getIndex());
            } else {
                _operationTree.remove(entry.getKey());
            }
        }

        return task;
    }

    /**
     * Returns true if the task is strictly nearer than at least one running task, or equally near
     * with a lower type ordinal. Example: running distances {2, 6} and a candidate at 4 give true,
     * because 4 < 6.
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> targetTaskSet) {
        boolean downloadThisTask = true;
        int taskDistance = getTaskDistance(task);

        for (ArticleDownloadFutureTask t : targetTaskSet) {
            int distance = getTaskDistance(t);

            if (taskDistance < distance
                    || taskDistance == distance && task.request.type.ordinal() < t.request.type.ordinal()) {
                return downloadThisTask;
            }
        }

        return false;
    }

    /**
     * The distance is the article's distance from the collection focus, plus, for tiles, the
     * tile's distance from the article's focused tile. Example: focus 5, element index 3, article
     * focus tile 1, tile index 4 gives 2 + 3 = 5. Without an ArticleScrollPosition, the tile part
     * is 0.
     */
    private int getTaskDistance(ArticleDownloadFutureTask task) {
        int articleDistance = Math.abs(_scrollPosition.getFocusIndex() - task.request.collectionElement.getViewableIndex());
        int tileDistance = 0;

        if (task.request.tile != null) {
            ScrollPosition pos = task.request.collectionElement.getScrollPosition();
            if (pos instanceof ArticleScrollPosition) {
                tileDistance = Math.abs(((ArticleScrollPosition) pos).getFocusIndex() - task.request.tile.getIndex());
            }
        }

        return articleDistance + tileDistance;
    }

    /**
     * Gets the entry with the highest priority in the operation tree.
     */
    private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        Map.Entry<Integer, ArticleDownloadFutureTask> task = null;
        int focusIndex = _scrollPosition.getFocusIndex();
        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, focusIndex);

        if (startEntry != null) {
            // We've found the nearest task.
            // So start searching from the nearest task to the task with the lowest distance.
            // Search distance both right and left, but prefer right on collision.
            // For top level operations, search the distance of the article. For tiles in the operation tree, search for the distance of the article plus distance of the tile from the focus tile.
            int startIndex = startEntry.getKey();
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", focusIndex, startIndex);
            Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
            // The right walk starts at the nearest entry itself; the left walk starts just below
            // it, so no entry is scored twice.
            Map.Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);

            int distanceToRight = Integer.MAX_VALUE;
            int distanceToLeft = Integer.MAX_VALUE;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;

            boolean doneSearchingRight = right == null;
            boolean doneSearchingLeft = left == null;
            while (!(doneSearchingRight && doneSearchingLeft)) {
                DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", doneSearchingRight,
                        nearestRight, right, doneSearchingLeft, nearestLeft, left);
                if (!doneSearchingRight) {
                    DownloadTaskType rightType = right.getValue().request.type;
                    switch (rightType) {
                    // Each direction stops at its first bucket, scored by article distance alone,
                    // or at the end of the tree. Every tile container passed on the way is scored
                    // by its best tile, so the walk does not stop early when containers get
                    // farther away.
                    case OPERATION_BUCKET:
                        // We've found an article download request. We're not going to search the
                        // whole article for tiles because we're going to give article parsing the
                        // highest priority anyway.
                        int articleDistance = Math.abs(right.getKey() - focusIndex);
                        if (articleDistance <= distanceToRight) {
                            distanceToRight = articleDistance;
                            nearestRight = right;
                        }

                        doneSearchingRight = true;
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
                        break;
                    case TILE_CONTAINER:
                        // We've hit a collection of tile downloads. Search for the the highest priority in the closer tree.
                        int tileFocusIndex = 0;
                        ScrollPosition pos = right.getValue().request.collectionElement.getScrollPosition();
                        if (pos instanceof ArticleScrollPosition) {
                            tileFocusIndex = ((ArticleScrollPosition) pos).getFocusIndex();
                        }
                        // Requires a non-empty subtree, or nearestTile is null.
                        // removeTaskFromSubtree drops a container once its last tile leaves, and
                        // add never creates an empty one.
                        Map.Entry<Integer, ArticleDownloadFutureTask> nearestTile = getHighestPriorityEntry(right.getValue().request.subtree, tileFocusIndex);
                        int tileDistance = Math.abs(right.getKey() - focusIndex) + Math.abs(nearestTile.getValue().request.tile.getIndex() - tileFocusIndex);

                        if (tileDistance < distanceToRight) {
                            distanceToRight = tileDistance;
                            nearestRight = nearestTile;
                        }

                        right = _operationTree.higherEntry(right.getKey());
                        if (right == null) {
                            doneSearchingRight = true;
                        }

                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Right type contained tiles. tileFocusIndex:%d, nearestTile:%s, tileDistance:%d, distanceRight:%d, right:%s",
                                tileFocusIndex, nearestTile, tileDistance, distanceToRight, right);
                        break;
                    default:
                        // add puts every non-TILE request at top level, so any type other than
                        // these two reaching the tree ends the search with this exception.
                        throw new IllegalStateException("Unhandled task type: " + rightType);
                    }
                }

                if (!doneSearchingLeft) {
                    DownloadTaskType leftType = left.getValue().request.type;
                    switch (leftType) {
                    case OPERATION_BUCKET:
                        // We've found an article download request. We're not going to search the
                        // whole article for tiles because we're going to give article parsing the
                        // highest priority anyway.
                        int articleDistance = Math.abs(left.getKey() - focusIndex);
                        if (articleDistance <= distanceToLeft) {
                            distanceToLeft = articleDistance;
                            nearestLeft = left;
                        }

                        doneSearchingLeft = true;
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
                        break;
                    case TILE_CONTAINER:
                        // We've hit a collection of tile downloads. Search for the the highest priority in the closer tree.
                        int tileFocusIndex = 0;
                        ScrollPosition pos = left.getValue().request.collectionElement.getScrollPosition();
                        if (pos instanceof ArticleScrollPosition) {
                            tileFocusIndex = ((ArticleScrollPosition) pos).getFocusIndex();
                        }
                        Map.Entry<Integer, ArticleDownloadFutureTask> nearestTile = getHighestPriorityEntry(left.getValue().request.subtree, tileFocusIndex);
                        int tileDistance = Math.abs(left.getKey() - focusIndex) + Math.abs(nearestTile.getValue().request.tile.getIndex() - tileFocusIndex);

                        if (tileDistance < distanceToLeft) {
                            distanceToLeft = tileDistance;
                            nearestLeft = nearestTile;
                        }

                        left = _operationTree.lowerEntry(left.getKey());
                        if (left == null) {
                            doneSearchingLeft = true;
                        }

                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Left type contained tiles. tileFocusIndex:%d, nearestTile:%s, tileDistance:%d, distanceLeft:%d, left:%s",
                                tileFocusIndex, nearestTile, tileDistance, distanceToLeft, left);
                        break;
                    default:
                        throw new IllegalStateException("Unhandled task type: " + leftType);
                    }
                }
            }

            // Tie-break: with equal distances, the lower type ordinal wins, and the right entry
            // wins when the types are also equal. Otherwise the strictly nearer side wins.
            if (nearestRight != null && nearestLeft != null) {
                // We hit in both directions. Return the shortest distance and if there's a tie,
                // prefer the task type with the higher download priority.
                if (distanceToRight == distanceToLeft) {
                    DownloadTaskType countRightType = nearestRight.getValue().request.type;
                    DownloadTaskType countLeftType = nearestLeft.getValue().request.type;

                    if (countRightType.ordinal() > countLeftType.ordinal()) {
                        // The lower ordinal is the higher download priority
                        nearestRight = nearestLeft;
                    }
                } else if (distanceToRight >= distanceToLeft) {
                    nearestRight = nearestLeft;
                }
            } else if (nearestRight == null) {
                if (nearestLeft != null) {
                    nearestRight = nearestLeft;
                } else {
                    // Should not be reached, because the right walk always scores its starting
                    // entry.
                    throw new IllegalStateException(
                            "If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
                }
            }

            task = nearestRight;
        }

        return task;
    }

    /**
     * Returns the entry whose key is nearest to startIndex, preferring the ceiling on a tie, or
     * null for an empty tree. Example: keys {2, 6}; start 4 gives 6 (tie 2 vs 2), and start 3
     * gives 2 (3 - 1 = 2 > 0).
     */
    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> tree, int startIndex) {
        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = tree.ceilingEntry(startIndex);
        Map.Entry<Integer, ArticleDownloadFutureTask> lower = tree.floorEntry(startIndex);

        if (startEntry != null && lower != null) {
            int distance = Math.abs(startEntry.getKey() - startIndex) - Math.abs(lower.getKey() - startIndex);
            // Prefer the ceiling entry on collision
            if (distance > 0) {
                startEntry = lower;
            }
        } else if (startEntry == null) {
            startEntry = lower;
        }

        return startEntry;
    }

    /**
     * Returns the pending bucket for this element if there is one. Otherwise it creates a bucket,
     * but the result may still be another bucket if a concurrent request registered first.
     */
    public OperationBucket downloadAndParseArticle(CollectionElement collectionElement, Article article) {

        OperationBucket bucket = (OperationBucket) getPendingOperation(DownloadTaskType.OPERATION_BUCKET, collectionElement, null);

        if (bucket != null) {
            // The requested bucket was already being downloaded, so return it to the caller.
            return bucket;
        }

        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested download and parse for article: %s", article.getId());

        Operation<OperationProgress> operation = _operationFactory.createArticleDownloadAndParseOperationBucket(article, collectionElement);

        bucket = (OperationBucket) requestDownload(operation, DownloadTaskType.OPERATION_BUCKET, article, collectionElement, null);

        return bucket;
    }

    public Operation<OperationProgress> requestTileDownload(CollectionElement collectionElement,
            Article article, Tile tile) throws IOException {

        // Reusing a pending tile download also withdraws any deferred cancellation for that tile.
        Operation<OperationProgress> operation = getPendingOperation(DownloadTaskType.TILE, collectionElement, tile);

        if (operation == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested article tile download for tile: %d, article: %s", tile.getIndex(), article.getId());

            operation = _operationFactory.createTileDownload(article, tile, null);
            operation = requestDownload(operation, DownloadTaskType.TILE, article, collectionElement, tile);
        }

        return operation;
    }

    /**
     * Registers the handler before publishing the request so that no state change is missed. The
     * pending check is repeated under the lock: if another request won, the new operation is
     * detached and cancelled and the existing one returned. Otherwise the task is recorded as
     * pending, scheduled, and a reprioritize pass is posted.
     */
    private Operation<OperationProgress> requestDownload(Operation<OperationProgress> operation,
            final DownloadTaskType type, final Article article, final CollectionElement collectionElement, final Tile tile) {

        final ArticleDownloadRequest request = new ArticleDownloadRequest(type, collectionElement, article, tile, operation);
        final ArticleDownloadFutureTask newTask = ArticleDownloadFutureTask.create(request);

        Signal.Handler<Operation<OperationProgress>> handler = new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> data) {
                switch (data.getState()) {
                // Terminal states clear the request from the pending maps and the tree, then
                // refresh the focus operation.
                case COMPLETED:
                case FAILED:
                case CANCELLED:
                    synchronized (CollectionDownloadManager.this) {
                        if (type != DownloadTaskType.TILE) {
                            _pendingArticleTasks.remove(collectionElement);
                            // Remove artifacts from tree
                            _operationTree.remove(collectionElement.getViewableIndex());
                        } else if (tile != null) {
                            _pendingTileTasks.remove(tile);
                            ArticleDownloadFutureTask parent = _operationTree.get(collectionElement.getViewableIndex());
                            // The subtree is only touched if the index still holds a container
                            // with this tile, because the entry may already have been removed by
                            // poll or a purge.
                            if (parent != null && parent.request.type == DownloadTaskType.TILE_CONTAINER
                                    && parent.request.subtree.containsKey(tile.getIndex())) {
                                removeTaskFromSubtree(parent, tile.getIndex());
                            }
                        }

                        updateFocusOperation();
                    }
                    break;
                case PAUSED:
                    if (type == DownloadTaskType.TILE) {
                        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for tile:%d, article:%s", tile.getIndex(), article.getId());
                    } else {
                        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for article:%s", article.getId());
                    }

                    // A pause comes from preemption in the reprioritize pass. The old future is
                    // cancelled and a clone is scheduled so that the work goes back through add
                    // and is not lost after clearRunningTasks.
                    newTask.cancel(true);
                    _downloadScheduler.schedule(newTask.clone());
                    break;
                }
            }
        };

        request.setStateChangedHandler(handler);

        operation.getStateChangeSignal().add(handler);

        synchronized (this) {
            operation = getPendingOperation(type, collectionElement, tile);

            if (operation != null) {
                // We have our operation already available
                request.operation.getStateChangeSignal().remove(handler);
                request.operation.cancel();
                return operation;
            } else {
                // The operation is not being processed yet. Schedule the operation.
                if (type == DownloadTaskType.TILE) {
                    _pendingTileTasks.put(tile, newTask);
                } else {
                    _pendingArticleTasks.put(collectionElement, newTask);
                }
            }
        }

        _downloadScheduler.schedule(newTask);

        // The focus is refreshed right away only if nothing is focused yet; otherwise scroll
        // changes and task completions refresh it.
        if (_focusOperation == null) {
            // We don't currently have an operation that can be selected, and we just added a
            // request to download something. That new thing should now be the focus operation
            // until we find something higher priority.
            updateFocusOperation();
        }

        _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);

        // This is always the operation created by this call, because a duplicate already returned
        // above.
        return request.operation;
    }

    /**
     * Looks up the operation of a pending request of this kind. For tiles, a hit also removes the
     * tile from _tileDownloadsToCancel; for articles, the cancel marks are left as they are.
     */
    private synchronized Operation<OperationProgress> getPendingOperation(DownloadTaskType type, CollectionElement collectionElement, Tile tile) {
        if (type == DownloadTaskType.TILE) {
            if (_pendingTileTasks.containsKey(tile)) {
                _tileDownloadsToCancel.remove(tile);
                return _pendingTileTasks.get(tile).request.operation;
            }
        } else {
            if (_pendingArticleTasks.containsKey(collectionElement)) {
                return _pendingArticleTasks.get(collectionElement).request.operation;
            }
        }

        return null;
    }

    /**
     * Only OPERATION_BUCKET requests are marked. The cancellation happens on the next reprioritize
     * pass, which this method does not post; it waits for the next scroll change or request.
     */
    public synchronized void cancelDownloadRequest(CollectionElement element) {
        ArticleDownloadFutureTask future = _pendingArticleTasks.get(element);
        if (future != null && future.request.type == DownloadTaskType.OPERATION_BUCKET) {
            _operationTasksToCancel.put(element, _pendingArticleTasks.get(element));
        }
    }

    public synchronized void cancelDownloadRequest(Tile tile) {
        // Marks a pending tile download for cancellation on the next reprioritize pass, unless it
        // is requested again before then.
        if (_pendingTileTasks.containsKey(tile)) {
            _tileDownloadsToCancel.put(tile, _pendingTileTasks.get(tile));
        }
    }

    /**
     * Removing the last tile removes the container from the tree and stops watching that article's
     * scroll position. The container is looked up by the element's current viewable index.
     */
    private void removeTaskFromSubtree(ArticleDownloadFutureTask parent, int tileIndex) {
        parent.request.subtree.remove(tileIndex);
        if (parent.request.subtree.isEmpty()) {
            _operationTree.remove(parent.request.collectionElement.getViewableIndex());
            parent.request.collectionElement.getChangedSignal().remove(_articleScrollPositionChangeHandler);
        }
    }

    /**
     * The listener is called from the executor thread (see _focusOperationUpdateRunnable).
     */
    public void setFocusOperationChangedListener(FocusOperationChangedListener focusOperationChangedListener) {
        this._focusOperationChangedListener = focusOperationChangedListener;
    }

    /**
     * Asynchronous and merged: at most one focus update is queued at a time.
     */
    private synchronized void updateFocusOperation() {
        if (!this._needsFocusOperationUpdate.getAndSet(true)) {
            _executor.execute(_focusOperationUpdateRunnable);
        }
    }

    /**
     * Receives the new focus operation, which is null when no pending tile download is at the
     * current focus.
     */
    public interface FocusOperationChangedListener {
        public void onFocusOperationChanged(Operation<OperationProgress> operation);
    }

}
