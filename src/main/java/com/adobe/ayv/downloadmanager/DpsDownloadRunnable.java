/*
 * Downloads one URL into a temp file, checks it, and moves it to a final file, on behalf of any
 * number of attached DpsDownloadTask objects. Each task holds one command, and a per-command
 * counter is kept in step with it. After a change, onTaskCommandChanged gives download priority
 * over pause, then cancel, and the do* methods drive a state machine by asking the manager to
 * resume, stop or cancel this runnable. run performs the HTTP fetch with range resume and MD5
 * check, then reports through onTaskRunnableDone. That method applies any request queued during a
 * pending pause, or else notifies every attached task.
 */
package com.adobe.ayv.downloadmanager;

import android.os.Process;
import android.util.Base64;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.utils.HttpUtils;
import com.google.common.io.Files;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

public class DpsDownloadRunnable implements Runnable {
	/**
	 * Filled by the graph injection in the constructor and null before it.
	 */
	@Inject
	HttpUtils _httpUtils;
	
	@Inject
    LoggingService _loggingService;
	
	/**
	 * The two static locks are shared by every instance, so concurrent runnables serialize mkdirs
	 * on the temp and final parent directories.
	 */
	private static final Object DIRECTORY_LOCK_CACHE = new Object();
	private static final Object DIRECTORY_LOCK_FINAL = new Object();
	
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	// internal reference
	private final DpsDownloadManager _downloadManager;
	
	// per task fields
	private final URL _from;
	/**
	 * _to is the final destination; _temp receives the bytes and is kept after a pause so the next
	 * run can resume from its length.
	 */
	private final File _to;
	private final File _temp;
	/**
	 * Base64 text of the expected MD5 digest; null skips the check.
	 */
	private final String _md5;
	/**
	 * Extra request headers, may be null.
	 */
	private final List<NameValuePair> _headers;
	
	// multi-threading fields
	private final Map<DpsDownloadTask, TaskCommand> _tasksMap;
	/**
	 * Counts of attached tasks per command. Each task is counted once, under its current command,
	 * and both maps change together under _taskLock.
	 */
	private final Map<TaskCommand, AtomicInteger> _taskCommandsMap;
    /**
     * When both locks are held, _taskLock is always taken first (onTaskCommandChanged and cancel
     * reach the do* methods, which take _stateLock).
     */
    private final Object _taskLock = new Object();
	/**
	 * _pendingState holds a download or cancel that was requested while a pause was still taking
	 * effect; IDLE means nothing is queued.
	 */
	private State _currentState = State.IDLE;
	private State _pendingState = State.IDLE;
    private final Object _stateLock = new Object();
	
	/**
	 * create a new download task runnable
	 */
	DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5,
			List<NameValuePair> headers) {
        // Must run before anything uses _httpUtils or _loggingService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_downloadManager = downloadManager;
		_from = from;
		_to = to;
		_temp = temp;
		_md5 = md5;
		_headers = headers;
		
		_tasksMap = new ConcurrentHashMap<DpsDownloadTask, TaskCommand>();
		_taskCommandsMap = new ConcurrentHashMap<TaskCommand, AtomicInteger>();
		
		// Seed a counter for every command so that later _taskCommandsMap.get calls never return
		// null.
		for (TaskCommand command : TaskCommand.values()) {
			_taskCommandsMap.put(command, new AtomicInteger(0));
		}
	}
	
	/**
	 * get from as URL.
	 * @return from file as URL
	 */
	public URL getDownloadFromURL() {
	    return _from;
	}
	
	/**
	 * get to File
	 * @return to File
	 */
	public File getDownloadToFile() {
	    return _to;
	}
	
	/**
	 * attach a task to this runnable
	 * @param task
	 */
	void attachTask(DpsDownloadTask task) {
		// A new task starts as UNKNOWN, which onTaskCommandChanged never acts on, so attaching
		// alone starts nothing.
		synchronized (_taskLock) {
			_tasksMap.put(task, TaskCommand.UNKNOWN);
			_taskCommandsMap.get(TaskCommand.UNKNOWN).addAndGet(1);
		}
	}
	
	/**
	 * stop and detach a task from this runnable
	 * @param task
	 */
	void detachTask(DpsDownloadTask task) {
		// Detaching removes the task, and the download itself is cancelled only when it was the
		// last task attached.
		cancel(task);
	}
	
	/**
	 * request a download of this runnable for a task
	 */
	void start(DpsDownloadTask requestTask) {
		// An unattached task is logged and changes nothing. Requesting the command a task already
		// holds also triggers no state change.
		boolean taskCommandChanged = false;

		synchronized (_taskLock) {
			TaskCommand newTaskCommand = TaskCommand.DOWNLOAD;
			TaskCommand currentTaskCommand = _tasksMap.get(requestTask);
			
			if (null == currentTaskCommand) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.start invalid requestTask");
				LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
	            payload.requestUrl = _from.getPath();
				_loggingService
					.createLogBuilder()
						.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
						.setPayload(payload)
						.setMessage("DpsDownloadRunnable.start invalid requestTask")
						.send();
			}
			else if (newTaskCommand != currentTaskCommand) {
				taskCommandChanged = true;
				
				// Move the task's count from its old command to the new one. For example, with
				// PAUSE=1 and DOWNLOAD=1, starting the paused task gives PAUSE=0 and DOWNLOAD=2.
				_taskCommandsMap.get(currentTaskCommand).decrementAndGet();
				_tasksMap.put(requestTask, newTaskCommand);
				_taskCommandsMap.get(newTaskCommand).addAndGet(1);
			}
		}
		
		// Called after the synchronized block ends; onTaskCommandChanged takes _taskLock itself.
		if (taskCommandChanged) {
			onTaskCommandChanged();
		}
	}
	
	/**
	 * Same steps as start, but records PAUSE.
	 */
	void pause(DpsDownloadTask requestTask) {
		boolean taskCommandChanged = false;

		synchronized (_taskLock) {
			TaskCommand newTaskCommand = TaskCommand.PAUSE;
			TaskCommand currentTaskCommand = _tasksMap.get(requestTask);
			
			if (null == currentTaskCommand) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.pause invalid requestTask");
				LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
				_loggingService
					.createLogBuilder()
						.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
						.setPayload(payload)
						.setMessage("DpsDownloadRunnable.pause invalid requestTask")
						.send();
				return;
			}
			else if (newTaskCommand != currentTaskCommand) {
				taskCommandChanged = true;
				
				_taskCommandsMap.get(currentTaskCommand).decrementAndGet();
				_tasksMap.put(requestTask, newTaskCommand);
				_taskCommandsMap.get(newTaskCommand).addAndGet(1);
			}
		}
		
		if (taskCommandChanged) {
			onTaskCommandChanged();
		}
	}
	
	/**
	 * Same steps as start, recording DOWNLOAD, but logs a DownloadError event for an unknown task.
	 */
	void resume(DpsDownloadTask requestTask) {
		boolean taskCommandChanged = false;

		synchronized (_taskLock) {
			TaskCommand newTaskCommand = TaskCommand.DOWNLOAD;
			TaskCommand currentTaskCommand = _tasksMap.get(requestTask);
			
			if (null == currentTaskCommand) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.resume invalid requestTask");
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService
                    .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setPayload(payload)
                        .setMessage("DpsDownloadRunnable.resume invalid requestTask")
                        .send();
				return;
			}
			else if (newTaskCommand != currentTaskCommand) {
				taskCommandChanged = true;
				
				_taskCommandsMap.get(currentTaskCommand).decrementAndGet();
				_tasksMap.put(requestTask, newTaskCommand);
				_taskCommandsMap.get(newTaskCommand).addAndGet(1);
			}
		}
		
		if (taskCommandChanged) {
			onTaskCommandChanged();
		}
	}
	
	/**
	 * Cancel removes the task instead of recording a command, so other tasks keep the download
	 * going until none remain.
	 */
	void cancel(DpsDownloadTask requestTask) {
		synchronized (_taskLock) {
			TaskCommand currentTaskCommand = _tasksMap.get(requestTask);
			if (null != currentTaskCommand) {
				_taskCommandsMap.get(currentTaskCommand).decrementAndGet();
				_tasksMap.remove(requestTask);
				if (_tasksMap.isEmpty()) {
					doCancel();
				}
			}
		}
	}
	
	/**
	 * callback called when a TaskCommand is changed
	 */
	void onTaskCommandChanged() {
		synchronized (_taskLock) {
			// Any task wanting a download wins. For example, DOWNLOAD=1 and PAUSE=3 keeps
			// downloading; the download pauses only once no task asks for it.
			if (_taskCommandsMap.get(TaskCommand.DOWNLOAD).get() > 0) {
				doDownload();
			} else if (_taskCommandsMap.get(TaskCommand.PAUSE).get() > 0) {
				doPause();
			} else if (_taskCommandsMap.get(TaskCommand.CANCEL).get() > 0) {
				doCancel();
			} else {
				// Reached when every remaining task is UNKNOWN; nothing changes.
				DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadTaskRunnable.onTaskCommandChanged no-op:\n" +
						"TaskCommand.UNKNOWN=%d\nTaskCommand.DOWNLOAD=%d\nTaskCommand.PAUSE=%d\nTaskComamnd.CANCEL=%d",
						_taskCommandsMap.get(TaskCommand.UNKNOWN).get(),
						_taskCommandsMap.get(TaskCommand.DOWNLOAD).get(),
						_taskCommandsMap.get(TaskCommand.PAUSE).get(),
						_taskCommandsMap.get(TaskCommand.CANCEL).get());
			}
		}
	}
	
	private void doDownload() {
		synchronized (_stateLock) {
			switch (_currentState) {
			// Hand the runnable back to the manager for scheduling; run later moves
			// DOWNLOAD_PENDING to DOWNLOADING.
			case PAUSED:
				_currentState = State.DOWNLOAD_PENDING;
				_downloadManager.resumeTaskRunnable(this);
				break;
			// The pause is still landing, so queue the download; onTaskRunnableDone replays it
			// once the state reaches PAUSED.
			case PAUSE_PENDING:
				_pendingState = State.DOWNLOAD_PENDING;
				break;
			case IDLE:
				_currentState = State.DOWNLOAD_PENDING;
				_downloadManager.resumeTaskRunnable(this);
				break;
			// Already scheduled or running, so any queued request is dropped.
			case DOWNLOAD_PENDING:
			case DOWNLOADING:
				_pendingState = State.IDLE;
				break;
			// CANCEL_PENDING, CANCELLED, SUCCEEDED and FAILED are not restarted here.
			default:
				DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doDownload failed(_currentState=%s)",
						_currentState.toString());
			}
		}
	}
	
	private void doPause() {
		synchronized (_stateLock) {
			switch (_currentState) {
			// If the stop interrupts run, handleException sees PAUSE_PENDING and reports PAUSED.
			case DOWNLOADING:
				_currentState = State.PAUSE_PENDING;
				_downloadManager.stopTaskRunnable(this);
				break;
			case PAUSE_PENDING:
			case PAUSED:
				_pendingState = State.IDLE;
				break;
			// Not running yet, so unschedule and report PAUSED at once. That sets PAUSED and keeps
			// the temp file.
			case DOWNLOAD_PENDING:
				_downloadManager.stopTaskRunnable(this);
				onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
				break;
			// IDLE, cancel states and finished states have nothing to pause.
			default:
				DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doPause failed(_currentState=%s)",
						_currentState.toString());
			}
		}
	}
	
	private void doCancel() {
		synchronized (_stateLock) {
			switch (_currentState) {
			// If the cancel interrupts run, handleException sees CANCEL_PENDING and reports
			// CANCELLED, which deletes the temp file.
			case DOWNLOADING:
				_currentState = State.CANCEL_PENDING;
				_downloadManager.cancelTaskRunnable(this);
				break;
			case CANCEL_PENDING:
			case CANCELLED:
				_pendingState = State.IDLE;
				break;
			// Queue the cancel until the pending pause completes.
			case PAUSE_PENDING:
				_pendingState = State.CANCEL_PENDING;
				break;
			// Nothing is running, so report CANCELLED immediately; onTaskRunnableDone deletes the
			// partial temp file.
			case PAUSED:
				_downloadManager.cancelTaskRunnable(this);
				onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
				break;
			case DOWNLOAD_PENDING:
				_downloadManager.cancelTaskRunnable(this);
				onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
				break;
			// IDLE, SUCCEEDED and FAILED only ask the manager to cancel; no status is reported and
			// the state stays.
			default:
				_downloadManager.cancelTaskRunnable(this);
			}
		}
	}
	
	/**
	 * callback called when the runnable reports download progress
	 */
	private void onTaskRunnableProgress(long dloadedByteCount, long totalByteCount) {
		// Iterating a ConcurrentHashMap key set tolerates tasks being attached or cancelled during
		// the loop.
		Iterator<DpsDownloadTask> iter = _tasksMap.keySet().iterator();
		while (iter.hasNext()) {
			DpsDownloadTask task = iter.next();
			task.onTaskRunnableProgress(dloadedByteCount, totalByteCount);
		}
	}
	
	
	/**
	 * callback called when runnable is done
	 * @param status
	 * @param throwable
	 */
	private void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable) {
	    // Cleared when a queued request consumes this outcome, so tasks never see the intermediate
	    // PAUSED.
	    boolean notifyListenerAndStartNextTaskCommand = true;
		synchronized (_stateLock) {
			// Update _currentState
			switch (status) {
    			case CANCELLED:
    				_currentState = State.CANCELLED;
    				break;
    			case FAILED:
    				_currentState = State.FAILED;
    				break;
    			case PAUSED:
    				_currentState = State.PAUSED;
    				break;
    			case SUCCEEDED:
    				_currentState = State.SUCCEEDED;
    				break;
    			// Any other status leaves _currentState unchanged.
    			default:
    				DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid status(%s)", 
    						status.toString());
			}
			
			// Only PAUSED keeps the partial file for a later range resume. After a success the
			// file was already moved, so delete finds nothing.
			if (_currentState != State.PAUSED) {
				// delete the temp file
				_temp.delete();
			}
			
			// Check if a new status is issued while the current runnable is processing
			// ex. This current runnable is processing a DOWNLOAD task and a PAUSE task
			// is issued in the middle
			// if yes, do 1 of the following:
			// 			_pendingState = DOWNLOAD_PENDING => clear _pendingState and re-download
			//			_pendingState = CANCEL_PENDING => clear _pendingState and do cancel
			if (State.IDLE != _pendingState && State.PAUSED == _currentState) {
			    // Only a PAUSED outcome replays the queued request. For example, pause then
			    // download while PAUSE_PENDING: run ends PAUSED with DOWNLOAD_PENDING queued, so
			    // doDownload reschedules from PAUSED and the tasks are not told about the pause.
			    if (State.DOWNLOAD_PENDING == _pendingState) {
			        notifyListenerAndStartNextTaskCommand = false;
			        _pendingState = State.IDLE;
			        doDownload();
			    } else if (State.CANCEL_PENDING == _pendingState) {
                    notifyListenerAndStartNextTaskCommand = false;
			        _pendingState = State.IDLE;
			        doCancel();
			    } else {
			        // Any other queued value is logged and left in place.
			        DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid _pendingState(%s) _currentState(%s)",
			                _pendingState.toString(), _currentState.toString());
			    }
			} 
		}
		
		// Tasks are notified outside _stateLock.
		if (notifyListenerAndStartNextTaskCommand) {
            Iterator<DpsDownloadTask> iter = _tasksMap.keySet().iterator();
            while (iter.hasNext()) {
                DpsDownloadTask task = iter.next();
                task.onTaskRunnableDone(status, throwable);
            }
		}
	}
	
	/**
	 * run this task runnable
	 */
	@Override
	public void run() {
	    {
	        // Thread.interrupted also clears the flag. An interrupt that arrives before the
	        // download starts is classified by handleException from the current state.
	        synchronized (_stateLock) {
	            if (Thread.interrupted()) {
	                handleException(new InterruptedException());
	                return;
	            } else {
	                _currentState = State.DOWNLOADING;
	            }
	        }
	    }
	    
	    {
            // Tell every attached task that the transfer has begun.
            Iterator<DpsDownloadTask> iter = _tasksMap.keySet().iterator();
            while (iter.hasNext()) {
                DpsDownloadTask task = iter.next();
                task.onTaskRunnableStarted();
            }
	    }

		// Bytes per read, and the number of extra reads between progress reports.
		final int NETWORK_BUFFER_SIZE = 1024;
		final int NETWORK_PROGRESS_UPDATE_INTERVAL = 10;

		long currentFileLength = 0;
		InputStream in = null;
		OutputStream out = null;
		Call httpCall = null;
		
		// Lowers the priority of whichever thread executes run.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		try {
			// check if it's a resume
			if (_temp.exists()) {
				// Resume from a paused run's leftover temp file. For example, 4096 bytes already
				// stored yields the header Range: bytes=4096-.
				currentFileLength = _temp.length();
			} else {
				synchronized (DIRECTORY_LOCK_CACHE) {
				    // The parent directory may not exist yet for a first download.
				    _temp.getParentFile().mkdirs();
				}
			}
			
			// check for cancel
			if (Thread.interrupted())
				throw new InterruptedException();
			
			String _fromString = getDownloadFromURL().toString();
			
			// create a get request
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
			requestBuilder.url(_fromString);

			// check for resume request
			if (currentFileLength != 0) {
			    // Ask the server for the bytes after those already stored.
			    requestBuilder.addHeader("Range", "bytes=" + currentFileLength + "-");
			}
			
			// add request header
			if (_headers != null) {
				for (NameValuePair header : _headers) {
					// header() replaces any existing value for the same name, unlike addHeader
					// above, so a supplied Range header would override the resume range.
					requestBuilder.header(header.getName(), header.getValue());
				}
			}
			
			// Create an HTTP request
            Request request = requestBuilder.build();

			// start the request
			httpCall = _httpUtils.getHttpClient().newCall(request);
			// Blocking call; httpCall is kept so the catch block can cancel it.
			Response response = httpCall.execute();
			
			// check for cancel
			if (Thread.interrupted())
				throw new InterruptedException();
			
			// check for a successful response
            int httpResponseCode = response.code();
            // Any non-2xx code is logged by category, then turned into an IOException, which
            // handleException reports as FAILED.
            if (!response.isSuccessful()) {

                if(httpResponseCode == 401) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "401: Entitlement authorization credentials invalid " + _fromString);

                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(httpResponseCode);
                    payload.requestUrl = _fromString;
                    payload.message = "401: Entitlement authorization credentials invalid ";
                    _loggingService
                            .createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                            .setPayload(payload)
                            .send();

                } else if(httpResponseCode == 403) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "403: Entitlement ticket missing valid product ids " + _fromString);

                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(httpResponseCode);
                    payload.requestUrl = _fromString;
                    payload.message = "403: Entitlement ticket missing valid product ids ";
                    _loggingService
                            .createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                            .setPayload(payload)
                            .send();
                }
                else {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP request failed " + _fromString);

                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(httpResponseCode);
                    payload.requestUrl = _fromString;
                    payload.message = "HTTP request failed ";
                    _loggingService
                            .createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.DownloadError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.failureResponse)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                            .setPayload(payload)
                            .send();
                }

                DpsLog.e(DpsLogCategory.DOWNLOAD, "Request:\n%s\nResponse:\n%s: %s",
                        request.headers().toString(), "x-dps-request-id", 
                        response.header("x-dps-request-id"));
                // handleException also logs this exception as a DownloadError event.
                throw new IOException("HTTP request failed with " + response.code());
            }
            
            // Check for download.
            // A server may return 200 for a range request.
            // We have to delete local file and download over.
            if (currentFileLength != 0) {
                // A 200 means the server sent the whole body. The partial file is deleted so the
                // append below starts from an empty file.
                if (httpResponseCode == 200) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns 200 instead of 206: %s", _fromString);
                    _temp.delete();
                    currentFileLength = 0;
                } else if (httpResponseCode != 206) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns %d instead of 206: %s", 
                            httpResponseCode, _fromString);
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(httpResponseCode);
                    payload.requestUrl = _fromString;
                    payload.message = "Expected response code was 206";
                    _loggingService
                            .createLogBuilder()
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                            .setPayload(payload)
                            .send();
                }
            }
			
			// start instance of the temp file output stream
			out = new BufferedOutputStream(new FileOutputStream(_temp, true /* append */));
			
			// open the response body stream
			in = response.body().byteStream();
			
			// check for cancel
			if (Thread.interrupted())
				throw new InterruptedException();
			
			byte buf[] = new byte[NETWORK_BUFFER_SIZE];
			int read = 0;
			int updateInterval = NETWORK_PROGRESS_UPDATE_INTERVAL;
			// read returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
				currentFileLength += read;
				
				// call onTaskRunnableProgress at appropriate update interval
				if (updateInterval-- == 0) {
					// The post-decrement reaches 0 on the 11th read, so progress goes out every 11
					// reads (up to 11 KB at 1024 bytes each), with total given as 0.
					updateInterval = NETWORK_PROGRESS_UPDATE_INTERVAL;
					onTaskRunnableProgress(currentFileLength, 0 /* total unknown */);
				}
				
			}
			
			// Closing flushes the buffer before hashing, and nulling out stops the finally block
			// from closing it again.
			out.close();
			out = null;
			
			if (Thread.interrupted())
				throw new InterruptedException();
			
			// Check MD5
			if (_md5 != null) {
				// The digest covers the whole temp file, including bytes from earlier resumed
				// runs. If md5File fails it returns null, and Arrays.equals then treats the file
				// as a mismatch.
				byte downloadMD5[] = Base64.decode(_md5, Base64.DEFAULT);
				if (!Arrays.equals(downloadMD5, md5File(_temp))) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "MD5 doesn't match: %s", _fromString);
					_temp.delete();
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.requestUrl = _fromString;
					_loggingService
						.createLogBuilder()
							.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
							.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5Mismatch)
							.setPayload(payload)
							.send();
					throw new IOException("MD5 doesn't match.");
				}
			}
			else {
				// Manifest files are expected without an MD5, so no warning is logged for them.
				String filename = _to.getName();
				if (!filename.equalsIgnoreCase("manifest.xml") && !filename.equalsIgnoreCase("manifest.json")) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "MD5 is missing: %s", getDownloadFromURL().toString());
				}
			}
			
			// finally, move the temp file to the appropriate cache location
			File finalFile = getDownloadToFile();
			// Same directory guard as for the temp file, but on the final location's lock.
			synchronized (DIRECTORY_LOCK_FINAL) {
			    finalFile.getParentFile().mkdirs();
			}
			
			if (Thread.interrupted())
				throw new InterruptedException();
			
			// Guava's move renames the file, or copies then deletes the source, and throws
			// IOException on failure.
			Files.move(_temp, finalFile);
			
			// Sets SUCCEEDED and notifies every attached task.
			onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null /* exception */);
			
		} catch (Exception e) {
			// Releases the HTTP call if the failure happened after the request was made.
			if (null != httpCall) {
				httpCall.cancel();
			}

			handleException(e);
		} finally {
			closeObject(out);
			out = null;
			
			closeObject(in);
			in = null;

			// Clears any leftover interrupt so it does not carry over to the thread's next work.
			Thread.interrupted(); // Clear
		}
	}
	
	/**
	 * An interruption is classified by the state reached: a pending or finished pause reports
	 * PAUSED, a pending or finished cancel reports CANCELLED, and anything else reports FAILED.
	 */
	private void handleException(Exception e) {
	    if ((e instanceof InterruptedIOException) || (e instanceof InterruptedException)) {
	        if ((State.PAUSE_PENDING == _currentState) || (State.PAUSED == _currentState)) {
	            onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null /* exeception */);
	        } else if ((State.CANCEL_PENDING == _currentState) || (State.CANCELLED == _currentState)) {
                onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null /* exeception */);
	        } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "DpsDownloadRunnable.run is interrupted(%s): %s",
                        _currentState, getDownloadFromURL());
                onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, e);
	        }
	    } else {
	        // Non-interrupt failures such as HTTP errors, MD5 mismatch and I/O errors are logged
	        // and reported as FAILED.
	        String downloadFromString = getDownloadFromURL().toString();
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.requestUrl = downloadFromString;
            payload.message = "DpsDownloadRunnable receives an exception ";
	        
	        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "DpsDownloadRunnable receives an exception " + downloadFromString);
	        _loggingService
                .createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setPayload(payload)
                .send();
	        onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, e);
	    }
	}
	
	/**
	 * Null and non-Closeable values are ignored. A close failure is logged, not thrown, so the
	 * finally block in run continues.
	 */
	private void closeObject(Object obj) {
		if (obj instanceof Closeable) {
			Closeable closeable = (Closeable)obj;
			try {
				closeable.close();
			} catch (IOException e) {
			    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close object");

                _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setMessage("Failed to close object")
                        .send();
			}
		}
	}
	
	/**
	 * Returns the 16-byte MD5 of the file, or null on any error. The return inside finally also
	 * suppresses any exception thrown from the finally block.
	 */
	private byte[] md5File(File file) {
		byte[] array = null;
		InputStream is = null;
		
		try {
			final int MD5_BUFFER_SIZE = 4096;
			byte[] buffer = new byte[MD5_BUFFER_SIZE];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			
		    is = new BufferedInputStream(new FileInputStream(file));
		    
		    int read = 0;
		    while ((read = is.read(buffer)) != -1) {
		    	digest.update(buffer, 0, read);
		    }
		    array = digest.digest();
		}
		catch (Exception e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "Failed to MD5 downloaded file: %s", file.getAbsolutePath());
		}
		finally {
			closeObject(is);
			return array;
		}
	}
	
	/**
	 * The command a task has requested. toString gives the readable form used in log messages.
	 */
	private enum TaskCommand {
		UNKNOWN("Unknown"),
		DOWNLOAD("Download"),
		PAUSE("Pause"),
		CANCEL("Cancel");
		
		private final String _text;
		
		private TaskCommand(String text) {
			_text = text;
		}
		
		@Override
		public String toString() {
			return _text;
		}
	}
	
	/**
	 * Lifecycle of the runnable. The *_PENDING states mean a request was issued but run or the
	 * manager has not yet reported the outcome.
	 */
	private enum State {
	    IDLE("Idle"),
	    DOWNLOAD_PENDING("Download_Pending"),
	    DOWNLOADING("Downloading"),
	    PAUSE_PENDING("Pause_Pending"),
	    PAUSED("Paused"),
	    CANCEL_PENDING("Cancel_Pending"),
	    CANCELLED("Cancelled"),
	    SUCCEEDED("Succeeded"),
	    FAILED("Failed");
	    
	    private final String _text;
	    
	    private State(String text) {
	        _text = text;
	    }
	    
	    @Override
	    public String toString() {
	        return _text;
	    }
	}
}
