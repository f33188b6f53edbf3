/*
 * Downloads every file listed in a shared resource's parsed manifest into its temp root and root,
 * using the file-list download base class. startDownloads drains the manifest resources in
 * priority order. It records each under a source path cut from its href, in _validResources, and
 * queues a download for it. getOperationProgress later reads that map to total the expected size
 * of still-pending tasks. On success the JSON_RESOURCES part is flagged and persisted, and the
 * manifest must already be set on the shared resource because startDownloads reads it directly.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.FileListDownloadProgress;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.http.NameValuePair;

public class SharedResourceDownloadOperation extends FileListDownloadOperation
{
    /**
     * Maps each resource's source path to its manifest entry; filled in startDownloads and read
     * when summing the expected download size.
     */
    private final Map<String, Resource> _validResources = new HashMap<String, Resource>();
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceDownloadOperation(SharedResource sharedResource,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            DpsDownloadManager downloadManager,
            BackgroundExecutor executor,
            ThreadUtils threadUtils,
            SettingsService settingsService) throws IOException
    {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener,
                downloadManager, threadUtils, executor, settingsService);

        // Neither cancel nor pause is offered here; the cancel and pause overrides below still log
        // and then defer to the base class.
        _isCancelable = false;
        _isPausable = false;

        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);

        // Only the length of this href is used, to cut each resource href down to its source path.
        String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

        if(resources != null)
        {
            final List<NameValuePair> headers = new ArrayList<>();

            //The resources come from the manifest json set by SharedResourceJsonParseOperation
            PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);

            // The PriorityQueue built from the collection relies on Resource's natural ordering,
            // so polling yields resources from lowest to highest by its compareTo and downloads
            // are queued in that order; polling until null empties the queue, so each resource is
            // taken once.
            for(Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll())
            {
                String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);

                // Keeps the last character of the root: with a root of length 4 such as "abc/" and
                // an href "abc/img/a.png", substring(3) gives "/img/a.png".
                String source = resource.href.substring(sharedResourceRoot.length() - 1);

                // Uses the same key that is passed to prepareAndStartDownload, so the
                // _taskToSourceMap lookup in getOperationProgress finds this entry; a later
                // resource with the same source path replaces the earlier one.
                _validResources.put(source, resource);
                // Every resource shares one empty header list, and each file carries its md5 from
                // the manifest.
                prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5, headers, true);
            }
        }
    }

    @Override
    protected boolean shouldDownload(String source)
    {
        //Resource downloads are dependent upon OperationListItem.needsToPerformOperation(),
        //so it is okay to return true here.
        return true;
    }

    /**
     * Nothing to prepare; all setup happens in startDownloads.
     */
    @Override
    protected void prepareDownloads() throws Exception
    {
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);

        super.doWork();
    }

    @Override
    public boolean cancel()
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);

        return super.cancel();
    }

    @Override
    public boolean pause()
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);

        return super.pause();
    }

    @Override
    public boolean resume()
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);

        return super.resume();
    }

    @Override
    protected void onOperationSuccess()
    {
        // SharedResourceDownloadOperationList checks this flag to decide whether this download is
        // still needed.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try
        {
            // A persist failure is only logged, so the flag is set in memory but may not be
            // stored.
            _sharedResource.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure()
    {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // Sums the manifest lengths of pending tasks: two pending tasks whose resources list
        // lengths 100 and 250 give a maximum of 350. Tasks with no recorded source are skipped
        // without a log.
        int maxProgress = 0;

        for (DpsDownloadTask task : pendingDownloads.values())
        {
            String source = _taskToSourceMap.get(task);
            if (source != null)
            {
                Resource resource = _validResources.get(source);
                if (resource != null)
                {
                    maxProgress += resource.length;
                }
                else
                {
                    //This happens if we get an unexpected resource; it is still downloaded
                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                }
            }
        }

        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription()
    {
        return _sharedResourceId;
    }
}
