/*
 * Wraps an ArticleDownloadRequest's existing operation in a FutureTask so an executor can drive
 * it. Running the task resumes the operation, blocks until it finishes and yields the operation
 * itself as the result. The private constructor leaves create as the only way to build one.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {
    public static enum DownloadTaskType {
        OPERATION_BUCKET,
        TILE,
        TILE_CONTAINER
    }

    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
        super(callable);
        this.request = request;
    }

    @Override
    public String toString() {
        return "[article:" + request.article.getId() +
                ", articleIndex:" + request.collectionElement.getChunkId() + "." + request.collectionElement.getViewableIndex() +
                (request.tile == null ? "" : ", tile.index:" + request.tile.getIndex()) +
                ", type:" + request.type + "]";
    }

    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        final Callable<Operation<OperationProgress>> callable
                = new Callable<Operation<OperationProgress>>() {
            @Override
            public Operation<OperationProgress> call() throws Exception {
                try {
                    // Interrupting the waiting thread ends the wait early and the operation is
                    // returned as is, so callers must inspect its state rather than assume it
                    // completed.
                    request.operation.resume();
                    request.operation.waitForCompletion();
                } catch (InterruptedException e) {
                    // Stop waiting and return the operation as it is
                }
                return request.operation;
            }
        };
        return new ArticleDownloadFutureTask(request, callable);
    }

    @Override
    public ArticleDownloadFutureTask clone() {
        // A FutureTask runs only once, so cloning builds a fresh task around the same request and
        // the same operation object.
        return ArticleDownloadFutureTask.create(request);
    }
}
