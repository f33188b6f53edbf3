/*
 * Keeps a map of live operations keyed by ID and assigns IDs to operations that arrive without
 * one. IDs come from a UUID task run ahead of time on the background executor. The constructor
 * queues the first task, and each fetch takes the ready value and queues the next, so one ID is
 * being prepared at a time.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.collection.SignalingHashMap;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    /**
     * Keyed by operation ID, so registering another operation with the same ID replaces the stored
     * one.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    private FutureTask<String> _uuidRequest = null;
    /**
     * Each ID is "Native-" followed by a random UUID string.
     */
    private Callable<String> _uuidCallable = new Callable<String>() {
        public String call() throws Exception {
            return "Native-" + UUID.randomUUID();
        }
    };
    
    BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor) {
        _executor = executor;
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    void registerOperation(Operation<?> operation) {
        _writeLock.lock();

        try {
            // An existing ID is kept. If fetching a new one fails, the error is only logged and
            // the operation is still stored under whatever getId then returns.
            if(operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            // Blocks until the queued task has produced its UUID.
            return _uuidRequest.get();
        } finally {
            // The finally block queues a fresh task even when get throws. The swap of _uuidRequest
            // is serialized because the only caller holds the write lock.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }
}
