/*
 * Keeps only resolvable URLs loading in the WebView and serves mapped Article shared resources
 * from local files. Both callbacks first pass the URL through SharedResourceUtils when the content
 * element is an Article. Unlike DpsWebViewClient, it injects no scripts, tracks no scale, and
 * opens files without buffering.
 */
package com.adobe.ayv.webview;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.SharedResourceUtils;
import com.adobe.ayv.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Version of WebViewClient for intercept links before the URI load is completed
 */

public class InAppBrowserClient extends WebViewClient
{
	private final ContentElement _contentElement;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	SharedResourceUtils _sharedResourceUtils;

	public InAppBrowserClient(ContentElement contentElement)
	{
		final MainApplication application = (MainApplication)MainApplication.getAppContext();
		// The injected fields must be set before any WebView callback, since both overrides use
		// them.
		application.getApplicationGraph().inject(this);
		_contentElement = contentElement;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Uri resultUri = Uri.parse(url);
		// Non-Article content is checked for resolvability without any mapping.
		if (_contentElement instanceof Article)
		{
			resultUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, Uri.parse(url));
		}

		final boolean shouldOverride;
		// Returning true stops this WebView from loading any URI that UriUtils rejects.
		if (!UriUtils.isResolvableUri(resultUri, _networkUtils))
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
			shouldOverride = true;
		}
		else
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
			shouldOverride = false;
		}
		return shouldOverride;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse response = null;
		// Non-Article content gets no interception, and the WebView loads every request itself.
		if (_contentElement instanceof Article)
		{
			final Uri uri = Uri.parse(url);
			final Uri ctxResultUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, uri);
			// Reference inequality is the only signal that a mapping happened; the mapped Uri's
			// path is then treated as a local file.
			if (ctxResultUri != uri)
			{
				final String mimeType = _sharedResourceUtils.getMimeType(ctxResultUri.toString());
				try
				{
					// The raw FileInputStream is handed to the response unbuffered and is not
					// closed here.
					final File file = new File(ctxResultUri.getPath());
					InputStream is;
					is = new FileInputStream(file);

					if (is != null)
					{
						response = new WebResourceResponse(mimeType, "UTF-8", is);
					}
				}
				catch (FileNotFoundException e)
				{
					// When the file is missing, null is returned and the WebView falls back to the
					// original URL.
					DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", ctxResultUri.toString());
				}
			}
		}
		return response;
	}
}
