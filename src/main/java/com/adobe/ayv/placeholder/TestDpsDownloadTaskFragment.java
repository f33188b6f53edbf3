/*
 * Developer screen that downloads one URL at a time into the app cache. startDownload checks the
 * URL, clears the old result and starts a task with this fragment as its listener. The task's
 * callbacks format a status line and post it to the UI thread, and the final callback releases the
 * task there. _task is the single download in flight; onDestroy cancels and releases it, and a
 * later done callback finds no task and leaves it alone.
 */
package com.adobe.ayv.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.ayv.downloadmanager.IDpsDownloadTaskResponse;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Developer screen that downloads one URL through the DpsDownloadManager into the cache folder
 * and shows the task's progress and result.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements IDpsDownloadTaskResponse
{
    @Inject
    DpsDownloadManager _downloadManager;
    @Inject
    ThreadUtils _threadUtils;

    private EditText _urlField;
    private TextView _statusView;
    /**
     * Touched only on the UI thread: set here and cleared in onDestroy or in the done callback
     * posted there.
     */
    private DpsDownloadTask _task = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        _urlField = new EditText(getActivity());
        _urlField.setHint(R.string.test_download_url_hint);
        root.addView(_urlField);

        Button startButton = new Button(getActivity());
        startButton.setText(R.string.test_download_start);
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startDownload(_urlField.getText().toString().trim());
            }
        });
        root.addView(startButton);

        _statusView = new TextView(getActivity());
        root.addView(_statusView);
        return root;
    }

    @Override
    public void onDestroy()
    {
        if (_task != null)
        {
            _task.cancel();
            _task.release();
            _task = null;
        }
        super.onDestroy();
    }

    private void startDownload(String url)
    {
        // A second tap while a download runs is ignored, so only one task uses the shared files at
        // a time.
        if (_task != null)
        {
            return;
        }
        URL downloadUrl;
        try
        {
            downloadUrl = new URL(url);
        }
        catch (MalformedURLException e)
        {
            // An unparseable entry, such as an empty field, shows the parser's message and starts
            // nothing.
            _statusView.setText(e.getMessage());
            return;
        }
        File dir = new File(getActivity().getCacheDir(), "test-download");
        dir.mkdirs();
        File destination = new File(dir, "download");
        File temp = new File(dir, "download.tmp");
        // Deleted first so the byte count shown when the task ends comes from this download and
        // not an earlier one.
        destination.delete();
        _task = _downloadManager.createDownload(downloadUrl, temp, destination, null, null, this);
        // When createDownload returns null nothing starts, and the status line stays as it was.
        if (_task != null)
        {
            _task.start();
        }
    }

    private void showStatus(final String status)
    {
        // Callbacks may come from another thread, so the text is always set on the UI thread.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the update when the callback comes before the view has been created.
                if (_statusView != null)
                {
                    _statusView.setText(status);
                }
            }
        });
    }

    @Override
    public void onTaskStarted(DpsDownloadTask task)
    {
        showStatus("Started");
    }

    @Override
    public void onTaskProgress(DpsDownloadTask task, long downloadedBytes, long totalBytes)
    {
        // Shows the counts as reported, for example "2048 / 8192 bytes".
        showStatus(downloadedBytes + " / " + totalBytes + " bytes");
    }

    @Override
    public void onTaskDone(final DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error)
    {
        // On success it shows the final file's size, e.g. "COMPLETED - 8192 bytes" when the status
        // prints that way; on failure it shows the error message instead.
        showStatus(status + (error != null ? ": " + error.getMessage() : " - " + task.getDownloadToFile().length() + " bytes"));
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Releases only the task that is still current, so a callback arriving after
                // onDestroy already released and cleared it does not release it twice.
                if (_task == task)
                {
                    _task.release();
                    _task = null;
                }
            }
        });
    }
}
