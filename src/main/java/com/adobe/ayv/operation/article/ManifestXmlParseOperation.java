/*
 * Parses an article's manifest.xml into a manifest descriptor and stores it on the article, but
 * only when none is set yet. For an article that is not installed, it first copies resource files
 * from other stored versions of the same entity into this article's root. A file is copied only
 * when both href and md5 match and the source file's length matches the recorded length. Those
 * other versions are registered as purge blockers while their files are read and copied. For
 * HtmlIndex manifests, every resource is also exposed as a shared resource.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.articlemodel.parser.ArticleManifestXmlReader;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {
    /**
     * Injected after construction. It blocks purging of other versions during reuse and recomputes
     * this article's purgeable size afterwards.
     */
    @Inject PurgeManager _purgeManager;
    
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final Article _article;
    private final ArticleManifestXmlReader _articleManifestXmlReader;

    public ManifestXmlParseOperation(Article article, FileUtils fileUtils, 
            DatabaseUtils databaseUtils, StreamFactory streamFactory,
            ArticleManifestXmlReader articleManifestXmlReader) {
        super(true);
        // Marks the operation as cancelable.
        _isCancelable = true;
        _article = article;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _articleManifestXmlReader = articleManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_article));
        // A manifest that is already set means there is nothing to do.
        // ManifestXmlDownloadOperation clears it to null after a successful download, which forces
        // a fresh parse.
        if(_article.getManifest() == null) {
            String basePath = _article.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,
                    "Beginning manifest parse for article %s at path %s", _article.getId(), basePath);
            
            // Reads the same root/manifest.xml path that the download operation writes to.
            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            ArticleManifestDescriptor manifest = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            // Resources are reused from other versions only while the article is not installed.
            if (!_article.isInstalled(false)) {
                handleResourceFromOtherVersionIfAny(manifest, _article);
            }
            
            // special handling for HtmlIndex
            if(manifest.isHtmlIndexType()) {
                // populate shared resources
                Collection<Resource> sharedResources = manifest.resources.values();
                // The array is sized to the resource count so toArray fills it directly, in the
                // iteration order of the resources map.
                manifest.sharedResources = new Resource[sharedResources.size()];
                manifest.sharedResources = sharedResources.toArray(manifest.sharedResources);
            }
            
            _article.setManifest(_key, this, manifest);
            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,
                    "Completed manifest parse for article %s at path %s", _article.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_article));
        }
    }

    @Override
    public String getThreadDescription() {
        // The thread is described by the article id.
        return _article.getId();
    }
    
    /**
     * Pairs a resource from another version with that version's root path, so its file can be
     * located later when copying.
     */
    private static class ResourceWithBasePath {
        public final String basePath;
        public final Resource resource;
        
        public ResourceWithBasePath(Resource resource, String basePath) {
            this.basePath = basePath;
            this.resource = resource;
        }
    }
    
    /**
     * Returns early when there are no resources or no other versions. It builds a map from href to
     * md5 to source entry across the other versions, then tries each current resource against that
     * map. The purgeable size is updated only if at least one file was copied.
     */
    private void handleResourceFromOtherVersionIfAny(ArticleManifestDescriptor manifest, Article article) {
        
        if (manifest.resources == null || manifest.resources.isEmpty()) {
            return;
        }
        
        // process other versions of this article if there are any
        HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap =
                new HashMap<String, HashMap<String,ResourceWithBasePath>>();
        
        // Other versions are looked up by the article's entity id, with its own id also passed in.
        List<Article> priorArticles = _databaseUtils.getOtherVersionArticles(article.getEntityId(), article.getId());
        if (priorArticles == null || priorArticles.isEmpty()) {
            return;
        }
        
        // we are about to populate the resources from other versions,
        // keep those versions from being purged meanwhile
        for (Article priorArticle : priorArticles) {
            // Each version is registered as a purge blocker before its manifest is read. The
            // blockers are released only after the copy loop finishes.
            _purgeManager.registerPurgeBlocker(priorArticle, this);
            updateOtherResourceMap(priorResourceMap, priorArticle);
        }
        
        boolean copied = false;
        
        // for current resource, check in the map
        for (Resource resource : manifest.resources.values()) {
            // The non-short-circuit |= visits every resource. For example, results false, true,
            // false leave copied true.
            copied |= copyOtherResourceIfMatch(priorResourceMap, resource, article);
        }
        
        for (Article priorArticle : priorArticles) {
            _purgeManager.unregisterPurgeBlocker(priorArticle, this);
        }
        
        // if resources were copied, update the purgeable size of the new version
        if (copied) {
            // The purgeable size is recomputed only when at least one file was copied.
            _purgeManager.updatePurgeableSize(_article);
        }
    }
    
    /**
     * Parses another version's manifest and indexes its resources by href, then md5. When versions
     * A and then B both list images/x.png with md5 m, the entry keeps A's path. Any exception is
     * logged and swallowed, but entries added before the failure stay in the map.
     */
    private void updateOtherResourceMap(HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap, Article other) {
        try {
            String basePath = other.getRoot().getAbsolutePath();
            
            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            ArticleManifestDescriptor otherManifestDesc = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);
            
            if (otherManifestDesc != null && otherManifestDesc.resources != null) {
                for (Resource resource : otherManifestDesc.resources.values()) {
                    ResourceWithBasePath resourceWithBasePath = new ResourceWithBasePath(resource, basePath);
                    HashMap<String, ResourceWithBasePath> hRefEntry = priorResourceMap.get(resource.href);
                    if (hRefEntry != null) {
                        ResourceWithBasePath md5Entry = hRefEntry.get(resource.md5);
                        // keep the first entry found for this href and md5
                        if (md5Entry == null) {
                            hRefEntry.put(resource.md5, resourceWithBasePath);
                        }
                    } else {
                        // The first time an href is seen, a new inner map is created and the entry
                        // is stored under the resource's md5.
                        priorResourceMap.put(resource.href, new HashMap<String, ManifestXmlParseOperation.ResourceWithBasePath>());
                        priorResourceMap.get(resource.href).put(resource.md5, resourceWithBasePath);
                    }
                }
            }
        } catch (Exception e) {
            // gobble up the error. updating other resource map is supposed to be best-effort
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "updateOtherResourceMap failed on %s", other.getId());
        }
    }
    
    private boolean copyOtherResourceIfMatch(HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap,
            Resource currentResource, Article currentArticle) {
        // if the resource is already downloaded, go to the next one
        String currentArticleBasePath = currentArticle.getRoot().getAbsolutePath();
        // The target path is built from this article's root plus the resource href, which may
        // contain subdirectories.
        File toFile = _fileUtils.createFile(currentArticleBasePath + File.separatorChar + currentResource.href);
        // Skips hrefs that resolve outside the article root, such as ones using "..", and files
        // that already exist, so downloaded data is never overwritten.
        if (!isWithinBasePath(currentArticleBasePath, toFile) || toFile.exists()) {
            return false;
        }
        
        // check if there is a resource in the prior resource, with the same href and md5
        HashMap<String, ResourceWithBasePath> hRefEntry = priorResourceMap.get(currentResource.href);
        if (hRefEntry == null) {
            return false;
        }
        
        // The md5 must also match. The same href with a different md5 is not reused.
        ResourceWithBasePath md5Entry = hRefEntry.get(currentResource.md5);
        if (md5Entry == null) {
            return false;
        }
        
        // good, we found a candidate resource. check if it is completely downloaded from
        // the previous version
        String otherArticleBasePath = md5Entry.basePath;
        File fromFile = _fileUtils.createFile(otherArticleBasePath + File.separatorChar + md5Entry.resource.href);
        try {
            // The source path is checked against the other version's root in the same way as the
            // target.
            if (!isWithinBasePath(otherArticleBasePath, fromFile)) {
                return false;
            }
            // The source must exist and have exactly the recorded length. A partly downloaded file
            // of 1000 bytes, where the resource records 2048, is skipped.
            if (!fromFile.exists() || fromFile.length() != md5Entry.resource.length) {
                return false;
            }
            // Missing parent directories are created before copying, because the href may name
            // nested folders.
            toFile.getParentFile().mkdirs();
            _fileUtils.copy(fromFile, toFile);
            return true;
        } catch (IOException e) {
            // A failed copy is logged and counted as not copied.
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to copy %s to %s", fromFile.toString(), toFile.toString());
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The
     * separator-terminated prefix stops base /data/art1 from accepting /data/art10/x, and it also
     * rejects the base directory itself. Any IOException while canonicalizing yields false.
     */
    private static boolean isWithinBasePath(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
