/*
 * Checks the order of two callbacks in a file-list download. The subclass downloads a single file
 * from the content server and sleeps for half a second in its per-task success callback. When the
 * operation as a whole succeeds, it records whether that callback had finished. The remaining
 * hooks do nothing, so only the download and those two callbacks take part. The test runs the
 * operation on its own executor and waits for it. It then asserts completion, the file at its
 * destination and that the callback was done first.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.MainApplication;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.model.Purgeable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A download's success callback (where an article download starts its parse) has run before the
 * operation takes the download as ended and succeeds, however slow the callback is.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListDownloadOperationTest {
    @Rule
    public ContentServer server = new ContentServer();

    private static class SlowCallbackOperation extends FileListDownloadOperation {
        /**
         * Both flags are volatile because the download callbacks and the test thread run on
         * different threads.
         */
        volatile boolean callbackDone = false;
        /**
         * This stays null if onOperationSuccess never runs, so the final assertion also catches a
         * missed success.
         */
        volatile Boolean callbackDoneAtSuccess = null;

        SlowCallbackOperation(File root, DpsDownloadManager downloadManager) {
            super(false, new File(root, "temp"), new File(root, "dest"), null, downloadManager, null, null, null);
        }

        @Override
        protected void startDownloads() throws Exception {
            // Only index.html is downloaded, and it should land under dest.
            prepareAndStartDownload("http://127.0.0.1:" + ContentServer.PORT + "/publication/sample-project/article/first/", "index.html", null, true);
        }

        @Override
        protected void onDownloadTaskSuccess(DpsDownloadTask task) {
            try {
                // The 500 ms delay makes any success reported before this callback returns show up
                // as false.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            callbackDone = true;
        }

        @Override
        protected void onOperationSuccess() {
            // This takes a snapshot; a later change to callbackDone does not affect it.
            callbackDoneAtSuccess = callbackDone;
        }

        @Override
        protected void onOperationFailure() {
        }

        @Override
        protected Purgeable getPurgeable() {
            return null;
        }

        @Override
        protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
            return null;
        }

        @Override
        protected boolean shouldDownload(String source) {
            return true;
        }

        @Override
        protected void prepareDownloads() {
        }
    }

    @Test
    public void successCallbackRunsBeforeTheOperationSucceeds() throws Exception {
        File root = Files.createTempDirectory("download").toFile();
        DpsDownloadManager downloadManager = MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class);
        SlowCallbackOperation operation = new SlowCallbackOperation(root, downloadManager);
        // A new single-thread executor keeps the operation off the test thread, so
        // waitForCompletion really waits.
        operation.start(Executors.newSingleThreadExecutor());
        operation.waitForCompletion();
        assertEquals(OperationState.COMPLETED, operation.getState());
        // The file under dest shows that the download was moved from temp to its destination.
        assertTrue(new File(root, "dest/index.html").isFile());
        assertEquals(Boolean.TRUE, operation.callbackDoneAtSuccess);
    }
}
