/*
 * Holds everything one scheduled download needs: its task type, the collection element and article
 * it belongs to, an optional tile and the operation to run. ArticleDownloadFutureTask reads these
 * fields to run and describe the task.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.signal.Signal;

import java.util.TreeMap;

public class ArticleDownloadRequest {

    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;
    /**
     * Child tasks are kept sorted by ascending integer key; the map stays mutable even though the
     * reference is final.
     */
    public final TreeMap<Integer, ArticleDownloadFutureTask> subtree = new TreeMap<>();

    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final CollectionElement collectionElement;
    public final Article article;
    public final Tile tile;
    public final Operation<OperationProgress> operation;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, Tile tile, final Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.tile = tile;
        this.operation = operation;
    }

    public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateChangedHandler) {
        // Set-once rule: any call after a non-null handler is stored throws, even with the same
        // handler. A null first call leaves the field settable.
        if (this.stateChangedHandler != null) {
            throw new IllegalStateException("Only set the state changed handler once");
        }
        this.stateChangedHandler = stateChangedHandler;
    }
}
