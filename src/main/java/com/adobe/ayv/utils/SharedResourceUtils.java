/*
 * Rewrites file URIs that point into an article's shared resource links, and looks up MIME types
 * from URL file extensions.
 */
package com.adobe.ayv.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.joins.ArticleSharedResource;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {
    @Inject
    public SharedResourceUtils() {
    }

    /**
     * Non-file URIs and articles without shared resources come back unchanged.
     */
    public Uri convertArticleSharedResourceUri(Article article, Uri resourceUri) {
        // if it is not a file uri OR the article has no shared resources, simply return
        if (!UriUtils.isFileUri(resourceUri)) {
            return resourceUri;
        }
        List<ArticleSharedResource> sharedResources = article.getArticleSharedResources();
        if (sharedResources == null || sharedResources.isEmpty()) {
            return resourceUri;
        }

        String sourceUri = resourceUri.toString();
        Uri retUri = resourceUri;
        Uri fromUri = null;
        Uri toUri = null;

        for (ArticleSharedResource resource : sharedResources) {
            fromUri = Uri.fromFile(resource.getSymbolicLinkFrom());
            toUri = Uri.fromFile(resource.getSymbolicLinkTo());

            if (sourceUri.startsWith(fromUri.toString())) {
                retUri = Uri.parse(sourceUri.replace(fromUri.toString(), toUri.toString()));
                break;
            }
        }

        // This is still the input URI when no resource matched.
        return retUri;
    }
    
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        // Null when the extension has no registered MIME type.
        return type;
    }

}
