/*
 * Downloads one article's manifest.json into the article's folders, adding entitlement headers
 * when the article is protected. doWork resolves the delivery URL from the article's content href,
 * builds the header list and then hands over to the base doWork. startDownloads reads the stored
 * URL and headers, so it depends on doWork having set them first. The success and failure hooks
 * log the result, and a failure also sends an ArticleDownloadError event through the logging
 * service.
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
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This operation will download the article's manifest.json file from distribution.
 * <p>
 * This operation is carried out in two steps:
 * <ol>
 * <li>Build the entitlement headers in {@link #doWork()} if needed</li>
 * <li>Download the file with those headers in {@link #startDownloads()}</li>
 * </ol>
 */
public class ManifestJsonDownloadOperation extends AbstractArticleDownloadOperation {
    @Inject
    EntitlementService _entitlementService;

    /**
     * Null until doWork resolves it; startDownloads passes it on as the download source.
     */
    private String _manifestJsonUrl = null;

    /**
     * Stays an empty list when the article is not protected or no usable entitlement exists, and
     * startDownloads passes it unchanged.
     */
    private List<NameValuePair> _headers = null;

    protected final Article _article;

    protected final Collection _collection;

    public ManifestJsonDownloadOperation(final Article article, final Collection collection,
            final DpsDownloadManager downloadManager, final ThreadUtils threadUtils,
            final SettingsService settingsService) throws IOException {
        // The base class receives null for two arguments and false for the last flag, and this
        // operation names its single file itself in startDownloads.
        super(article, null, downloadManager, threadUtils, null, settingsService, false);
        _article = article;
        _collection = collection;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        return null;
    }

    @Override
    public void doWork() throws Throwable {
        checkForInterruption();

        // Obtain a url pointing to the article's manifest.json
        _manifestJsonUrl = _settingsService.createDeliveryUrl(_article.getContentHref());

        if (_manifestJsonUrl == null) {
            throw new IllegalStateException("Missing manifest json url. Was an article refresh operation performed?");
        }

        _headers = new ArrayList<NameValuePair>();

        if (_article.getAccessState() == AccessState.PROTECTED) {
            // The lookup uses the collection product ids followed by the article product ids in
            // one list. A missing or non-entitlement result leaves the headers empty, and the
            // download still goes ahead.
            final Entitlement entitlement = _entitlementService.getExistingEntitlement(
                    Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _article.getProductIds())));

            if (entitlement != null && entitlement.isEntitlement()) {
                _headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The access ticket is sent as UTF-8 bytes in Base64 with NO_WRAP, so the header
                // value contains no line breaks.
                _headers.add(new BasicNameValuePair("x-es-ticket",
                        Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8),
                                Base64.NO_WRAP)));
            }
        }

        // Called last so the URL and headers are in place for the base download flow.
        super.doWork();
    }

    @Override
    protected void prepareDownloads() throws Exception {
        // An article's manifest.json is contained in a single file,
        // which is handled by startDownloads
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for article:%s", _article.getId());

        // Passes the temp root, the root folder and the file name manifest.json, together with the
        // headers built in doWork.
        prepareAndStartDownload(_manifestJsonUrl, _article.getTempRoot(), _article.getRoot(), "manifest.json", null,
                _headers, true);
    }

    @Override
    protected void onOperationSuccess() {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for article:%s", _article.getId());
    }

    @Override
    protected void onOperationFailure() {
        final String errorMessage = "Failed manifest json download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);

        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }
}
