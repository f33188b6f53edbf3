/*
 * Downloads an article's manifest.xml into the article root. For protected articles the request
 * carries entitlement headers. doWork marks the article as DOWNLOAD_INITIATED, persists it and
 * hands over to the base class. The startDownloads, onOperationSuccess and onOperationFailure
 * overrides supply this file's steps. startDownloads moves any existing manifest aside before the
 * request, and onOperationFailure puts it back. onOperationSuccess clears the article's parsed
 * manifest, so ManifestXmlParseOperation reads the new file again.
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads an Article manifest.xml
 * 
 * @pre manifest.xml href is populated - ArticleRefreshOperation
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation {
    /**
     * Kept here as well as in the base class, so the hooks below can reach the article and its
     * collection.
     */
    protected final Article _article;
    protected final Collection _collection;
    
    /**
     * Set by injection after construction and used only in startDownloads for PROTECTED articles.
     */
    @Inject EntitlementService _entitlementService;
    
    public ManifestXmlDownloadOperation(Article article, Collection collection,
            DpsDownloadManager downloadManager, ThreadUtils threadUtils,
            SettingsService settingsService) throws IOException {
        super(article, null, downloadManager, threadUtils, null, settingsService);
        _article = article;
        _collection = collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_article));
        checkForInterruption();
        // The initiated state is written and persisted before the base class work starts, so the
        // stored article shows a download in progress even if the later steps fail.
        _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
        _article.persist();
        super.doWork();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_article));
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // This single-file download reports no progress object, and updateProgress below is
        // likewise empty.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress activeProgress) {
    }

    /**
     * Nothing to prepare, because the only download is set up entirely in startDownloads.
     */
    @Override
    protected void prepareDownloads() throws Exception {
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning manifest xml download for article: %s",
                DpsLog.getName(_article));
        
        // Turns the article's manifest href into a full delivery URL. A null result is treated as
        // a missing href, which the class precondition expects a refresh operation to have filled.
        String manifestXmlUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
        
        if (manifestXmlUrl == null) {
            // Thrown before backupManifestXML runs, so an existing manifest.xml stays in place in
            // this case.
            throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
        }

        // Backup the existing manifest.xml first
        // so it can be restored if the download fails
        backupManifestXML();

        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        // Only PROTECTED articles get entitlement headers. Every other access state is fetched
        // with an empty header list.
        if(_article.getAccessState() == AccessState.PROTECTED) {
            // Looks up an entitlement for the collection's product ids followed by the article's.
            // For example, collection [a] and article [b, a] give the lookup list [a, b, a],
            // because concat keeps duplicates.
            Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(
                    _collection.getProductIds(),
                    _article.getProductIds())));
            // With no entitlement, or one that is not valid, the request still goes out, just
            // without the three headers.
            if(entitlement !=  null && entitlement.isEntitlement()) {

                // The access ticket is UTF-8 encoded and then Base64 encoded with NO_WRAP, so the
                // header value has no line breaks.
                final String base64Ticket = Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

                headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
                headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                headers.add(new BasicNameValuePair("x-es-ticket", base64Ticket));
            }
        }

        // The file is fetched under the article's temp root with the article root as its
        // destination, under the name manifest.xml.
        prepareAndStartDownload(manifestXmlUrl, _article.getTempRoot(), _article.getRoot(), "manifest.xml", null, headers, true);
    }

    @Override
    protected void onOperationSuccess() {
        // Setting the manifest to null makes ManifestXmlParseOperation's doWork parse the newly
        // downloaded file instead of skipping.
        _article.setManifest(_key, this, null);
       	_article.setDownloaded(_key, this, Article.DownloadPart.MANIFEST_XML);
       	try {
       	    _article.persist();
        } catch (SQLException e) {
            // A persist failure is logged and reported as an ArticleManifestError but not
            // rethrown. The success path still completes, with the changes held only in memory.
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
            _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                .setMessage("Failed to persist Article changes")
                .send();
        }
       	DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful manifest xml download for article: %s",
       	        DpsLog.getName(_article));
    }
    
    @Override
    protected void onOperationFailure() {
    	// The message includes the article id, and the same text goes to the local log and the
    	// logging service.
    	String errorMessage = "Failed manifest xml download for article: " + _article.getId();
    	DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
	        .setEntityId(_article.getId())
	        .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
	        .setMessage(errorMessage)
	        .send();
    	// Restores after reporting. It only has an effect if backupManifestXML managed to create
    	// manifest.bk.
    	restoreManifestXML();
    }

    /**
     * Moves an existing manifest.xml to manifest.bk only when an upgrade is pending. Otherwise the
     * file is left where it is and a warning is logged. Any earlier manifest.bk is deleted first,
     * because File.renameTo can fail when the target already exists.
     */
    private void backupManifestXML() {
        File manifestXml = new File(_article.getRoot(), "manifest.xml");
        if(manifestXml.exists()) {
            // File exists and is being re-downloaded, so this can only
            // happen in upgrade
            if(_article.isUpgradePending()) {
                // Upgrade is pending, move the manifest xml to backup file
                File manifestBackupXml = new File(_article.getRoot(), "manifest.bk");
                // Delete, if already exists
                manifestBackupXml.delete();
                // If the rename fails, only a warning is logged and the download goes ahead with
                // no backup, so a later failure has nothing to restore.
                boolean backedup = manifestXml.renameTo(manifestBackupXml);
                if (!backedup) {
                    DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to backup manifest.xml for article:%s",
                            _article.getId());
                }
            } else {
                // Unexpected since the manifest could only be re-downloaded in upgrade
                DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Unexpected re-download of manifest.xml: %s",
                        _article.getId());
            }
        }
    }
    
    /**
     * Does nothing unless manifest.bk exists. Otherwise it deletes whatever manifest.xml is
     * present, which may be partial or missing, then renames the backup into its place.
     */
    private void restoreManifestXML() {
        File manifestBackupXml = new File(_article.getRoot(), "manifest.bk");
        if (manifestBackupXml.exists()) {
            File manifestXml = new File(_article.getRoot(), "manifest.xml");
            // just in case that downloading manifest.xml is not done or failed, or if it has downloaded a partial file
            manifestXml.delete();
            
            // A failed rename is only logged, and manifest.bk stays on disk.
            boolean restored = manifestBackupXml.renameTo(manifestXml);
            if (!restored) {
                DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to restore manifest.xml for article:%s",
                        _article.getId());
            }
        }
    }
}
