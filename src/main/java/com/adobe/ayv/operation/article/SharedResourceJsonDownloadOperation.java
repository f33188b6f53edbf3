/*
 * Downloads a shared resource's manifest.json from its delivery URL into the resource's temp root
 * and root, reusing the file-list download base class for a single file. doWork first builds the
 * request headers and URL, adding entitlement signature headers when the article is protected. It
 * then hands off to the base class, and the startDownloads override queues the one download with
 * those values. On success the JSON part is flagged and persisted so
 * SharedResourceDownloadOperationList skips this step, and no progress is reported.
 */
package com.adobe.ayv.operation.article;

import android.util.Base64;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.downloadmanager.DpsDownloadTask;
import com.adobe.ayv.entitlement.Entitlement;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation
{
    /**
     * Filled by the injector's injectMembers, not by the constructor.
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * Both stay null until doWork sets them, and startDownloads reads them, so doWork must run
     * before any download starts.
     */
    private List<NameValuePair> _headers = null;
    private String _sharedResourceJsonUrl = null;
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceJsonDownloadOperation(Collection collection,
            Article article,
            SharedResource sharedResource,
            DpsDownloadManager downloadManager,
            ThreadUtils threadUtils,
            BackgroundExecutor executor,
            SettingsService settingsService) throws IOException
    {
        // No progress listener is passed, since this operation reports no progress.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils,
                executor, settingsService);

        _isCancelable = false;
        _isPausable = false;

        _collection = collection;
        _article = article;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable()
    {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable
    {
        // Rebuilt on each doWork so headers from an earlier run are not kept.
        _headers = new ArrayList<NameValuePair>();

        // Only protected articles send entitlement headers; others request the manifest with an
        // empty header list.
        if (_article.getAccessState() == AccessState.PROTECTED)
        {
            // The collection's and article's product ids are merged into one list for the lookup.
            Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _article.getProductIds())));
            // With no entitlement, or one that is not granted, no headers are added and the
            // request still goes out.
            if (entitlement != null && entitlement.isEntitlement())
            {
                _headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The ticket is sent as Base64 of its UTF-8 bytes; NO_WRAP keeps the value on one
                // line, as a header value needs.
                _headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }

        _sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());

        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // This download publishes no progress; updateProgress below is empty as well.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress)
    {

    }

    @Override
    protected boolean shouldDownload(String source)
    {
        return true;
    }

    @Override
    protected void prepareDownloads() throws Exception
    {

    }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);

        // The fixed source name "manifest.json" is the file SharedResourceJsonParseOperation opens
        // under the root; no md5 is passed for it.
        prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(),
                _sharedResource.getRoot(), "manifest.json", null, _headers, true);
    }

    @Override
    protected void onOperationSuccess()
    {
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try
        {
            _sharedResource.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
        }

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure()
    {
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
    }
}
